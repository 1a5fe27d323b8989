/*
 * Opens the URL given to execute with MediaMetadataRetriever off the main thread and returns what
 * readTags reads from it; any RuntimeException yields an array of three nulls instead.
 * onPostExecute runs on the main thread and passes entries 0, 1 and 2 to the listener in that
 * order.
 */
package com.talveno.fntrimani;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads album, artist and year from the tags of a remote file, by its URL, then hands them to the
 * listener on the main thread.
 */
public class ShoutcastFetchTask extends MetadataFetchTask<String, String[]> {

	private final MetadataListener listener;

	public ShoutcastFetchTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that opens an http address.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// An address the decoder cannot open has no tags: the dialog shows the item alone.
			return new String[3];
		} finally {
			// The retriever is released on the success path and on the failure path.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onMetadata(tags[0], tags[1], tags[2]);
	}
}
