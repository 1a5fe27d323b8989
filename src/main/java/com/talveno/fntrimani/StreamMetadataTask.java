package com.talveno.fntrimani;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written for real.
public class StreamMetadataTask extends MetadataFetchTask<AssetFileDescriptor, String[]> {

	public StreamMetadataTask(MetadataListener listener) {
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		return null;
	}
}
