/*
 * Runs on the IntentService worker thread, one intent at a time. The type extra chooses both the
 * public directory and the MediaStore flag column, and any value other than notification or alarm
 * is treated as a ringtone. The file is written, its MediaStore row is replaced, and the new row's
 * uri becomes the default for that type. Any IOException along the way ends as the ERROR broadcast
 * carrying the exception's message.
 */
package com.talveno.fntrimani;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it from the assets, or
 * downloads it, into the matching public folder, adds it to MediaStore and sets it with
 * RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra key and broadcast action starts with this prefix, so senders and receivers must
	 * build exactly the same strings.
	 */
	private static final String PREFIX = "com.talveno.fntrimani.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The mkdirs result is ignored. If the directory cannot be made, opening the target
			// for writing fails with an IOException, which is reported as ERROR.
			dir.mkdirs();
			File target;
			if (item.isAsset()) {
				// Only the last path segment of the asset name is kept as the file name:
				// "tones/low.wav" becomes "low.wav" inside the chosen directory.
				target = new File(dir, new File(item.url).getName());
				// The folder is put in front only when it is non-null and non-empty; otherwise
				// item.url is opened from the assets root.
				String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
				try (InputStream in = getAssets().open(path); 
					OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					int count;
					// Copies 8 KB at a time until read returns -1 at end of stream.
					// Try-with-resources closes both streams even when the copy fails.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				}
			} else {
				// The file name is derived from the URL, so two URLs that end in the same name
				// write to the same file.
				target = new File(dir, URLUtil.guessFileName(item.url, null, null));
				// An HTML page (an error or login page) is not a sound.
				DownloadUtil.download(item.url, target, "audio/*", 
					Collections.singletonList("text/html"), null);
			}

			// A row left from an earlier copy of the same file is replaced.
			String data = target.getAbsolutePath();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { data });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, data);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The type is guessed from the file extension alone and is null when the extension is
			// not known.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
			values.put(flag, true);
			Uri uri = getContentResolver().insert(table, values);
			if (uri == null) {
				// A null uri would clear the default sound instead of setting it.
				throw new IOException("Unable to add " + data + " to the media store");
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent(PREFIX + "RINGTONE_SET"));
		} catch (IOException e) {
			Intent error = new Intent(PREFIX + "ERROR");
			error.putExtra("com.talveno.fntrimani.extra.ERROR_MESSAGE", e.getMessage());
			broadcast(error);
		}
	}

	private void broadcast(Intent intent) {
		// An intent that carries a category matches only filters that list it, so receivers of
		// these broadcasts must add CATEGORY_DEFAULT to their filters.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
