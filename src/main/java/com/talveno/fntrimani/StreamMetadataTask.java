/*
 * Works from one AssetFileDescriptor passed to execute. Its descriptor, start offset and length
 * feed MediaMetadataRetriever in the background, and any RuntimeException yields three nulls.
 * onPostExecute then hands entries 0 to 2 to the listener on the main thread.
 */
package com.talveno.fntrimani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads album, artist and year from the tags of an asset track, then hands them to the listener on
 * the main thread. The task closes the descriptor it is given.
 */
public class StreamMetadataTask extends MetadataFetchTask<AssetFileDescriptor, String[]> {

	private final MetadataListener listener;

	public StreamMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the APK: the offset and length say where it lies.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file the decoder cannot read has no tags: the dialog shows the item alone.
			return new String[3];
		} finally {
			// Release and close both run in finally, so the descriptor is closed whether reading
			// succeeded or threw. The caller must not use it after execute.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onMetadata(tags[0], tags[1], tags[2]);
	}
}
