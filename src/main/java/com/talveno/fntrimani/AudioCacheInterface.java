/*
 * Cache operations keyed by track URI, plus a listener that is told a file's new CacheState.
 */
package com.talveno.fntrimani;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheInterface {

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheState state);
	}

	boolean download(String fromUri);

	boolean delete(String fromUri);

	CacheItem getItem(String fromUri);

	boolean isDownloaded(String uri);

	boolean isAvailable(String uri);

	String getPath(String uri);
}
