package com.talveno.fntrimani;

// SKELETON: to be written for real.
public class ShoutcastFetchTask extends MetadataFetchTask<String, String[]> {

	public ShoutcastFetchTask(MetadataListener listener) {
	}

	@Override
	protected String[] doInBackground(String... urls) {
		return null;
	}
}
