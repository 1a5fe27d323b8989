package com.talveno.fntrimani;

// SKELETON: to be written for real.
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String filename, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheInterface.StatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	void merge(AudioCacheMap other) { }
	CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
	void setStatus(String uri, CacheItem.CacheState state) { }
	void setCached(String uri, boolean cached) { }
	void setProgress(String uri, int progress) { }
	boolean isCached(String uri) { return false; }
	String getPath(String uri) { return ""; }
	boolean contains(String uri) { return false; }
	CacheItem getItem(String uri) { return CacheItem.empty(); }
	String getDirectory() { return ""; }
	String generateFilename(String uri) { return ""; }
	void setFilename(String uri, String filename) { }
}
