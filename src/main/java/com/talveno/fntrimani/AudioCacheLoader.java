/*
 * Runs one cache-file read per intent on the IntentService worker thread, so reads queue up and
 * never block the main thread. The outcome reaches others only through a local broadcast whose
 * action names it. A successful read is stored through AudioCacheService.putCache before LOADED is
 * sent, so a receiver can fetch the map at once.
 */
package com.talveno.fntrimani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (a private file of the app) on the worker thread into a map stored with
 * AudioCacheService.putCache, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE so AudioCacheService knows what the load was for.
 */
public class AudioCacheLoader extends IntentService {

	// Set on the main thread when the service is destroyed, read by the worker
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
		String action;
		// try-with-resources closes the stream on every path, including the failing ones.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			AudioCacheMap map = AudioCacheMap.read(in);
			// A load cancelled meanwhile is dropped
			if (cancelled) {
				action = "com.talveno.fntrimani.AudioCacheLoader.broadcast.CANCELLED";
			} else {
				AudioCacheService.putCache(filename, map);
				action = "com.talveno.fntrimani.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as FILE_NOT_FOUND without a stack trace, unlike other
			// read failures.
			action = "com.talveno.fntrimani.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.talveno.fntrimani.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talveno.fntrimani.extra.FILENAME", filename);
		// MERGE_AND_DELETE is false when the request did not carry it.
		broadcast.putExtra("com.talveno.fntrimani.extra.MERGE_AND_DELETE", 
			intent.getBooleanExtra("com.talveno.fntrimani.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
