/*
 * Saves one cache map per intent. The map is looked up by file name in AudioCacheService's
 * in-memory store and written through writeFile, which AudioCacheUpdater also uses. Requests queue
 * on one worker thread, so this service never runs two saves at once. Each start calls
 * startForeground with the notification built here before the intent is queued, and the outcome is
 * known only from the local broadcast.
 */
package com.talveno.fntrimani;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService holds for FILENAME to that private file of the app on the
 * worker thread, and reports SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	// Set on the main thread when the service is destroyed, read by the worker
	private volatile boolean cancelled;
	/**
	 * One id per service instance, used for its foreground notification.
	 */
	private final int notificationId = IdGenerator.nextId();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Replaces the file with the map
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any existing content; the stream is flushed and closed when the
		// try block ends, even when write throws.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
			context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
	}

	// Started with startForegroundService, so the service must show a notification while it works;
	// it goes on AudioCacheService's channel
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOnlyAlertOnce(true)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs before the intent is queued, since a service started with
		// startForegroundService must call it soon after starting.
		startForeground(notificationId, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.talveno.fntrimani.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action;
		// A service destroyed before the worker reached this intent reports CANCELLED without
		// writing.
		if (cancelled) {
			action = "com.talveno.fntrimani.AudioCacheSaver.broadcast.CANCELLED";
		} else if (map == null) {
			action = "com.talveno.fntrimani.AudioCacheSaver.broadcast.ERROR";
		} else {
			try {
				writeFile(this, filename, map);
				action = "com.talveno.fntrimani.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				action = "com.talveno.fntrimani.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talveno.fntrimani.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
