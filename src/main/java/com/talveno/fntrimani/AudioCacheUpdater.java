/*
 * Handles one request per intent on a worker thread. It finds the target map, in memory through
 * AudioCacheService.getCacheMap or else read from its file, updates one entry, and writes the map
 * back with AudioCacheSaver.writeFile. Like the saver, it goes foreground with the saver's
 * notification before queuing the work. The reply broadcast copies every extra of the request, so
 * the receiver gets back what it sent without keeping its own record.
 */
package com.talveno.fntrimani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer the current one: SET_DOWNLOADED marks
 * KEY cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the
 * one in its file) and saves it. It reports SAVED, CANCELLED or ERROR with the request's extras,
 * so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

	// Set on the main thread when the service is destroyed, read by the worker
	private volatile boolean cancelled;
	private final int notificationId = IdGenerator.nextId();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(notificationId, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.talveno.fntrimani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.talveno.fntrimani.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.talveno.fntrimani.extra.KEY");
		String path = intent.getStringExtra("com.talveno.fntrimani.extra.PATH");
		String action;
		if (cancelled) {
			action = "com.talveno.fntrimani.AudioCacheUpdater.broadcast.CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					// A map read from the file is a separate object; the changes below reach only
					// the file, not AudioCacheService's memory.
					map = readFile(filename);
				}
				// Only the last path segment is stored, e.g. .../audio_cache/ab12_song.mp3 stores
				// ab12_song.mp3, which getPath resolves against the cache directory again; a
				// different previous name has its old file deleted by setFilename.
				map.setFilename(key, new File(path).getName());
				map.setCached(key, true);
				// setStatus comes last and notifies the map's status listener, if any, once the
				// name and cached flag are already set.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.writeFile(this, filename, map);
				action = "com.talveno.fntrimani.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				action = "com.talveno.fntrimani.AudioCacheUpdater.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// The map saved in the file, or a new one when there is no file yet
	private AudioCacheMap readFile(String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			return AudioCacheMap.read(in);
		} catch (FileNotFoundException e) {
			// A missing file is not an error: the update starts from an empty map.
			return new AudioCacheMap(null);
		}
	}
}
