package com.talveno.fntrimani;

// SKELETON: to be written for real.
public class HtmlFetchTask extends MetadataFetchTask<String, TrackInfo> {

	public interface TrackInfoListener {
		void onTrackInfo(TrackInfo info);
	}

	public interface TrackCallback {
		void onTrackInfo(TrackInfo info);

		void onResult(String html, int code);
	}

	public HtmlFetchTask(TrackInfoListener listener) {
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		return TrackInfo.empty();
	}
}
