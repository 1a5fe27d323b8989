/*
 * Playlist keeps the tracks and the current index, and moves through them with previous and
 * advance, either in list order or through shuffleOrder. The nested classes make playlists:
 * PlaylistBuilder from the screen's track arrays, PlaylistExpander from the same arrays after
 * fetching any .m3u or .pls entries, and PlaylistStore, which writes a playlist as JSON and reads
 * it back for the constructor that takes a store. Fields have package access, so the builders set
 * them directly.
 */
package com.talveno.fntrimani;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A list of tracks with a current index, walked in order or in shuffleOrder, and the modes that
 * say what comes after a track.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum UpdateMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a skip asked for by the user; COMPLETED is the end of a track, where the repeat
	 * mode decides what follows.
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	String id;
	String name;
	/** The address of the list that the tracks were read from, if any. */
	String source;
	/**
	 * startCount, startIndex and endIndex are copied in from PlaylistExpander and saved and loaded
	 * by PlaylistStore; this class only carries them.
	 */
	int startCount;
	int startIndex;
	int endIndex;
	/** The folder of the asset tracks inside the app's assets; empty for the assets' root. */
	String folder = "";
	/** The screen that shows the playlist. */
	String className;
	/**
	 * Null when the source is unknown; a null is left out of the saved JSON and reads back as
	 * null.
	 */
	PlaylistBuilder.BuilderSource sourceType;
	long timestamp;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of 0..size()-1: walking position p plays items.get(shuffleOrder.get(p)). Null
	 * until shuffle runs or a saved order is loaded.
	 */
	List<Integer> shuffleOrder;
	UpdateMode updateMode = UpdateMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; getItem and getCurrentItem then return null.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * The playlist that a store has read from its file.
	 */
	Playlist(PlaylistStore store, Context context) {
		JSONObject json = store.json;
		// Keys that are absent fall back to null, so a file written with null values reads back
		// the same.
		id = json.optString("id", null);
		name = json.optString("name", null);
		source = json.optString("source", null);
		startCount = json.optInt("startCount");
		startIndex = json.optInt("startIndex");
		endIndex = json.optInt("endIndex");
		folder = json.optString("folder", "");
		className = json.optString("className", null);
		String type = json.optString("sourceType", null);
		// valueOf throws IllegalArgumentException for a name that no constant has, so an unknown
		// saved source type fails the whole load.
		sourceType = type == null ? null : PlaylistBuilder.BuilderSource.valueOf(type);
		timestamp = store.timestamp;
		// Absent modes fall back to the same defaults a new playlist has.
		updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		JSONArray array = json.optJSONArray("items");
		// A file without an items array gives an empty playlist.
		for (int n = 0; array != null && n < array.length(); n++) {
			JSONObject entry = array.optJSONObject(n);
			AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null), 
				entry.optString("description", null), 
				AudioItem.TrackType.valueOf(entry.optString("trackType", AudioItem.TrackType.FILE.name())));
			item.album = entry.optString("album", null);
			item.artist = entry.optString("artist", null);
			item.year = entry.optString("year", null);
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<>();
			for (int n = 0; n < array.length(); n++) {
				shuffleOrder.add(array.optInt(n));
			}
		}
		// A saved index is taken as it is; without one the playlist starts on its first track, or
		// on -1 when it has none.
		currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
	}

	public int size() {
		// A null items list reads as empty, so the index checks below return false and the getters
		// return null.
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check here: an invalid index makes getCurrentItem return null, and advance and
		// previous still move on from it.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return index == currentIndex;
	}

	/**
	 * Same playlist, perhaps another copy of it: the ids agree.
	 */
	public boolean sameAs(Playlist other) {
		// Goes through ObjectUtils.equal, so two playlists with null ids also count as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * A new random order of all the tracks, which SHUFFLE mode walks.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int n = 0; n < size(); n++) {
			order.add(n);
		}
		Collections.shuffle(order);
		// Only the order changes; currentIndex still names the same track, which now sits at a new
		// walking position.
		shuffleOrder = order;
	}

	/**
	 * Goes one track back in the walking order; before the first comes the last.
	 */
	public void previous() {
		int count = size();
		// An empty playlist has no current track, so the index is reset to -1.
		if (count == 0) {
			currentIndex = -1;
			return;
		}
		// In order with 4 tracks and current 0, position -1 wraps to 3; with current -1 the
		// position is -2, which also wraps to the last track.
		int position = walkPosition() - 1;
		currentIndex = walkIndex(position < 0 ? count - 1 : position);
	}

	/**
	 * Goes to the track that follows and returns true, or returns false when nothing follows: at
	 * the end of the last track with repeat off. At the end of a track that repeats, it stays.
	 */
	public boolean advance(AdvanceReason reason) {
		int count = size();
		if (count == 0) {
			currentIndex = -1;
			return false;
		}
		// Only the natural end of a track repeats it; a MANUAL skip leaves a ONE_TRACK playlist
		// like any other.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK 
			&& isValidIndex(currentIndex)) {
			return true;
		}
		int position = walkPosition() + 1;
		// With 3 tracks and current 2, a COMPLETED advance with repeat OFF returns false and keeps
		// index 2; MANUAL or ALL_TRACKS wraps to 0.
		if (position >= count) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = walkIndex(position);
		return true;
	}

	private boolean shuffling() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// A missing order, or one sized for another item count, such as a loaded order of 5 after
		// a sixth track was added, is replaced by a fresh shuffle before it is used.
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	private int walkPosition() {
		// indexOf gives -1 when currentIndex is not in the order, so the walk then acts as if it
		// stood before the first position.
		return shuffling() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
	}

	private int walkIndex(int position) {
		return shuffling() ? shuffleOrder.get(position) : position;
	}

	/**
	 * True when the screen's track list names a playlist file (.m3u or .pls) whose tracks must be
	 * fetched.
	 */
	public static boolean needsExpansion(Context context) {
		// A single playlist file among the entries is enough.
		for (String file : context.getResources().getStringArray(R.array.Audio466822_track_files)) {
			if (isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists compare field by field with equals, which needs no set-up.
	 */
	public static void prepareComparison() {
	}

	static boolean isPlaylistFile(String url) {
		if (url == null) {
			return false;
		}
		String path = url.trim().toLowerCase(Locale.US);
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	private static String at(String[] values, int index) {
		// A null array or one shorter than files gives an empty string, so missing titles,
		// descriptions or types never stop a track from being made.
		return values != null && index < values.length ? values[index] : "";
	}

	private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, 
		String[] types) {
		List<AudioItem> list = new ArrayList<>();
		// The files array sets the track count; a null files array gives no tracks.
		for (int n = 0; files != null && n < files.length; n++) {
			list.add(new AudioItem(files[n], at(titles, n), at(descriptions, n), 
				AudioItem.TrackType.parse(at(types, n))));
		}
		return list;
	}

	/**
	 * Callers fill the package fields and call setTracks, then build; the builder can build again,
	 * each time with fresh copies.
	 */
	public static class PlaylistBuilder {

		public enum BuilderSource {
			ASSETS
		}

		String playlistId;
		BuilderSource source;
		UpdateMode updateMode = UpdateMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String className;
		private final Context context;
		private List<AudioItem> tracks = new ArrayList<>();

		public PlaylistBuilder(Context context) {
			this.context = context;
		}

		/**
		 * One track for each file, with the title, description and type at the same index.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks = makeItems(files, titles, descriptions, types);
		}

		/**
		 * The playlist is named after the screen that builds it, and starts on its first track.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			// Only an Activity has a title to name the playlist after; any other context leaves
			// the name null.
			if (context instanceof Activity) {
				CharSequence title = ((Activity) context).getTitle();
				playlist.name = title == null ? null : title.toString();
			}
			playlist.sourceType = source;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			// A copy, so a later setTracks on the builder does not touch playlists already built.
			playlist.items = new ArrayList<>(tracks);
			playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a private file of the app.
	 */
	public static class PlaylistStore {

		public enum State {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a change to CANCELLED made on another thread is seen by the load loop.
		 */
		volatile State state = State.IDLE;
		/** When the playlist was saved. */
		long timestamp;
		private Playlist playlist;
		/**
		 * Filled by load and read by the Playlist constructor; it stays null when load fails or is
		 * cancelled before parsing.
		 */
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist, and IOException when it
		 * cannot be read or is not a saved playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.READING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Stops between lines and leaves json unparsed; the reader is still closed by
					// the try-with-resources.
					if (isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
				json = new JSONObject(text.toString());
				// getLong throws when the key is absent, so a JSON file without a timestamp is
				// refused as not a saved playlist.
				timestamp = json.getLong("timestamp");
			} catch (IOException | JSONException e) {
				state = State.FAILED;
				// A FileNotFoundException, being an IOException, is rethrown as it is; a
				// JSONException is wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Only READING moves to DONE, so a cancel that arrives after the loop is kept.
			if (state == State.READING) {
				state = State.DONE;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException {
			// The stamp goes on the store, and the Playlist constructor takes it from there after
			// a later load.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject data = new JSONObject();
				data.put("timestamp", timestamp);
				// A null value removes the key from the JSONObject, which is why the constructor
				// reads absent keys as null.
				data.put("id", playlist.id);
				data.put("name", playlist.name);
				data.put("source", playlist.source);
				data.put("startCount", playlist.startCount);
				data.put("startIndex", playlist.startIndex);
				data.put("endIndex", playlist.endIndex);
				data.put("folder", playlist.folder);
				data.put("className", playlist.className);
				data.put("sourceType", playlist.sourceType == null ? null : playlist.sourceType.name());
				data.put("updateMode", playlist.updateMode.name());
				data.put("shuffleMode", playlist.shuffleMode.name());
				data.put("repeatMode", playlist.repeatMode.name());
				// Written as it is, -1 included, so a playlist with no current track reloads with
				// none.
				data.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					entry.put("trackType", item.trackType.name());
					array.put(entry);
				}
				data.put("items", array);
				if (playlist.shuffleOrder != null) {
					// Without a saved order the loaded playlist draws a new one the first time it
					// walks in SHUFFLE mode.
					data.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				// The JSON goes out as one UTF-8 block; closing the stream is left to the caller.
				out.write(data.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Turns the screen's track arrays into a playlist, fetching each entry that is a .m3u or .pls
	 * playlist and putting the tracks it lists in its place.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		/**
		 * Volatile because cancel may be called from another thread while expand runs.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * source, startCount, startIndex and endIndex are set by the caller and only passed on by
		 * toPlaylist.
		 */
		String source;
		int startCount;
		int startIndex;
		int endIndex;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * A list that cannot be fetched adds no tracks. Cancelling stops before the next entry.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, 
			String[] trackTypes) {
			// Only PENDING becomes RUNNING, so an expander already cancelled stays cancelled;
			// tracks accumulate over repeated calls.
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			for (AudioItem entry : makeItems(files, titles, descriptions, trackTypes)) {
				if (isCancelled()) {
					return this;
				}
				if (isPlaylistFile(entry.url)) {
					try {
						// fetchTracks builds its whole list before returning, so a list that fails
						// part way adds nothing.
						tracks.addAll(fetchTracks(entry));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					tracks.add(entry);
				}
			}
			// A cancel during the loop keeps CANCELLED, so DONE means every entry was handled.
			if (state == ExpanderState.RUNNING) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		public Playlist toPlaylist() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.source = source;
			playlist.startCount = startCount;
			playlist.startIndex = startIndex;
			playlist.endIndex = endIndex;
			// Always ASSETS, whatever the entries pointed to.
			playlist.sourceType = PlaylistBuilder.BuilderSource.ASSETS;
			playlist.items = new ArrayList<>(tracks);
			playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		/**
		 * The tracks of a .pls (FileN= and TitleN= lines) or .m3u list (one address a line, with
		 * the title in a preceding #EXTINF line). They keep the entry's type and description, and
		 * its title where the list gives none.
		 */
		private static List<AudioItem> fetchTracks(AudioItem entry) throws IOException {
			// The address is trimmed first; a malformed one throws MalformedURLException, an
			// IOException that expand catches.
			URL listUrl = new URL(entry.url.trim());
			List<String> lines = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
			try (InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are trimmed and blank ones dropped before either format is parsed.
					line = line.trim();
					if (line.length() > 0) {
						lines.add(line);
					}
				}
			} finally {
				connection.disconnect();
			}
			List<AudioItem> result = new ArrayList<>();
			// The format follows the path's extension; anything that does not end in .pls is read
			// as .m3u.
			if (listUrl.getPath().toLowerCase(Locale.US).endsWith(".pls")) {
				TreeMap<Integer, String> files = new TreeMap<>();
				TreeMap<Integer, String> titles = new TreeMap<>();
				for (String line : lines) {
					int equals = line.indexOf('=');
					// The key is the text before the first '='; lines with no '=' or one at the
					// start get an empty key, which the pattern rejects.
					String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
					if (key.matches("(file|title)\\d+")) {
						// The number is the key's digits, so "File12" and "Title12" pair up under
						// 12.
						int number = Integer.parseInt(key.replaceAll("\\D", ""));
						(key.startsWith("file") ? files : titles).put(number, line.substring(equals + 1).trim());
					}
				}
				// The TreeMap keeps numeric order, so File2 comes before File10; titles with no
				// matching file are ignored.
				for (Integer number : files.keySet()) {
					result.add(track(entry, listUrl, files.get(number), titles.get(number)));
				}
			} else {
				String title = null;
				for (String line : lines) {
					// "#EXTINF:123,Artist - Song" sets the title to "Artist - Song" for the next
					// address line; a line without a comma clears it.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (!line.startsWith("#")) {
						result.add(track(entry, listUrl, line, title));
						// Reset so a title belongs only to the address right after its #EXTINF
						// line.
						title = null;
					}
				}
			}
			return result;
		}

		private static AudioItem track(AudioItem entry, URL listUrl, String address, String title) 
			throws IOException {
			return new AudioItem(new URL(listUrl, address).toString(), 
				title != null && title.length() > 0 ? title : entry.title, entry.description, 
				entry.trackType);
		}
	}
}
