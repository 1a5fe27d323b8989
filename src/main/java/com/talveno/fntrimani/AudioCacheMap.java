/*
 * Keeps the per-URI cache records in a HashMap and stores them in a flat binary form: an int
 * count, then for each entry the URI, the cached flag, the state name, the file name (empty for
 * none) and the progress int. Mutating methods hold the lock only for the map update, and call
 * statusListener or deleteListener after releasing it, so a listener can call back in without
 * deadlock. obtain creates records on demand, so setters accept unknown URIs, while readers return
 * defaults for them.
 */
package com.talveno.fntrimani;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: for each track URI, a CacheItem saying where its download stands and which file
 * in the cache directory holds it. The loader, saver and updater workers share a map with the main
 * thread, so every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String filename, String toPath, boolean success);
	}

	// A shared placeholder; AudioCacheService replaces it before attaching listeners
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheInterface.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// Reads a map written by write
	static AudioCacheMap read(DataInputStream in) throws IOException {
		// A freshly read map has neither a delete listener nor a status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		int count = in.readInt();
		for (int n = 0; n < count; n++) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.cached = in.readBoolean();
			// valueOf throws IllegalArgumentException for a state name that CacheState does not
			// have, which aborts the whole read.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			String filename = in.readUTF();
			// write stores a null file name as the empty string, so an empty one reads back as
			// null.
			item.filename = filename.length() > 0 ? filename : null;
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}

	/**
	 * The lock is held for the whole write, so no entry changes while it is streamed; the caller
	 * owns and closes the stream.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeUTF(item.filename != null ? item.filename : "");
			out.writeInt(item.progress);
		}
	}

	// Copies the other map's entries into this one; where both hold a URI, the other's entry wins
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			// The other map is copied under its own lock first, and the two locks are never held
			// together, so two maps merging into each other cannot deadlock.
			copy = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	void setStatus(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			// obtain creates the record when missing, so setting a state also registers the URI.
			obtain(uri).state = state;
		}
		// The listener is read once into a local, so a concurrent change cannot make it null
		// between the check and the call.
		AudioCacheInterface.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	synchronized void setCached(String uri, boolean cached) {
		obtain(uri).cached = cached;
	}

	// The position reached in the track, in seconds
	synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	// The path of a URI's file, or "" when it has none; a key the map does not hold is taken as a
	// file name in the cache directory
	synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		String filename = item != null ? item.filename : uri;
		if (filename == null || filename.length() == 0) {
			return "";
		}
		// E.g. the file name 1a2b_song.mp3 resolves to <external
		// storage>/Android/data/com.talveno.fntrimani/files/audio_cache/1a2b_song.mp3.
		return new File(getDirectory(), filename).getAbsolutePath();
	}

	synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	// A copy, so a reader on another thread sees one consistent record
	synchronized CacheItem getItem(String uri) {
		// An unknown URI yields the empty item rather than null.
		CacheItem copy = CacheItem.empty();
		CacheItem item = items.get(uri);
		if (item != null) {
			copy.cached = item.cached;
			copy.state = item.state;
			copy.filename = item.filename;
			copy.progress = item.progress;
		}
		return copy;
	}

	// Cached files live in the app's folder on external storage
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), 
			"Android/data/com.talveno.fntrimani/files/audio_cache").getAbsolutePath();
	}

	// The same URI always gets the same name: a hash of the URI keeps names apart, the URL's own
	// file name keeps them readable
	String generateFilename(String uri) {
		// A negative hash code gives its eight-digit two's complement form, e.g. -1 gives
		// ffffffff.
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	// A URI keeps one file in the cache: a file it held under another name is deleted
	void setFilename(String uri, String filename) {
		String oldPath = null;
		synchronized (this) {
			CacheItem item = obtain(uri);
			// A null old name, or the same name again, deletes nothing.
			if (item.filename != null && !item.filename.equals(filename)) {
				oldPath = new File(getDirectory(), item.filename).getAbsolutePath();
			}
			item.filename = filename;
		}
		// The deletion and the listener call run outside the lock; an old file that no longer
		// exists is skipped without a callback.
		if (oldPath != null && new File(oldPath).exists()) {
			boolean success = new File(oldPath).delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleted(uri, oldPath, success);
			}
		}
	}

	// The entry for a URI, made when missing; called with the lock held
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}
}
