package com.talveno.fntrimani;

import android.os.AsyncTask;

// SKELETON: to be written for real.
public abstract class MetadataFetchTask<P, R> extends AsyncTask<P, Void, R> {

	public interface MetadataListener {
		void onMetadata(String album, String artist, String year);
	}
}
