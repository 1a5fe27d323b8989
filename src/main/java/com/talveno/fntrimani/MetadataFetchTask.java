/*
 * Shared helpers for subclasses that read tags with MediaMetadataRetriever: readTags pulls three
 * tags in a fixed order, and release frees the retriever, swallowing the IOException its release
 * may throw.
 */
package com.talveno.fntrimani;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track info dialog shows. The screen keeps the running one
 * in infoTask and stops it with cancel(true); a cancelled task calls no listener, since AsyncTask
 * then runs onCancelled instead of onPostExecute.
 */
public abstract class MetadataFetchTask<P, R> extends AsyncTask<P, Void, R> {

	public interface MetadataListener {
		void onMetadata(String album, String artist, String year);
	}

	/**
	 * Album, artist and year of the retriever's source, each null when the file has no such tag.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// Callers index the result by position: 0 album, 1 artist, 2 year.
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
