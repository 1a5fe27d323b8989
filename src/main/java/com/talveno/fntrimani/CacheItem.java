/*
 * A plain holder of one track's cache status, with package-access fields; empty() gives a record
 * in state NONE, not cached, with a null filename and progress 0.
 */
package com.talveno.fntrimani;

/**
 * The cache's record of one track: where its download stands, whether its file is in the cache,
 * the file's name there, and the position reached when it was last played (seconds).
 */
public class CacheItem {

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	boolean cached;
	CacheState state = CacheState.NONE;
	String filename;
	int progress;

	/**
	 * A new record of a track the cache does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
