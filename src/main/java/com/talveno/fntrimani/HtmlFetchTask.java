/*
 * Works off the main thread: from the stream address it builds the status page address on the same
 * host and port, fetches it with connect and read timeouts, and parses the body's comma-separated
 * fields into a TrackInfo. Every failure, from a bad address or a timeout to a non-200 answer or a
 * body that does not parse, ends in TrackInfo.empty(), so the listener is always handed an object.
 */
package com.talveno.fntrimani;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks the SHOUTcast v1 server of a live stream for its status page, http://host:port/7.html,
 * and hands what it reports to the listener on the main thread: TrackInfo.empty() when the server
 * does not answer or the page is not a status page.
 */
public class HtmlFetchTask extends MetadataFetchTask<String, TrackInfo> {

	public interface TrackInfoListener {
		void onTrackInfo(TrackInfo info);
	}

	public interface TrackCallback {
		void onTrackInfo(TrackInfo info);

		void onResult(String html, int code);
	}

	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	private final TrackInfoListener listener;

	public HtmlFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// Only the protocol, host and port of the stream are kept; a port of -1, when the
			// address names none, keeps the protocol's default port.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// The server sends the page only to a browser; anyone else gets the stream itself.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any status but 200 counts as no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return TrackInfo.empty();
				}
				StringBuilder html = new StringBuilder();
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are joined with no separator, which is enough because the page's
						// data sits between the body tags.
						html.append(line);
					}
				} finally {
					reader.close();
				}
				return parse(html.toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return TrackInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}

	/**
	 * The page's body is "current listeners,stream status,peak listeners,max listeners,unique
	 * listeners,bitrate,song title". The title may itself hold commas, so it takes the rest.
	 */
	private static TrackInfo parse(String html) {
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Missing tags, or a closing tag before the opening one, mean the page is not a status
		// page.
		if (start < 0 || end < start) {
			return TrackInfo.empty();
		}
		// The limit of 7 keeps commas in the title: "5,1,10,100,4,128,Artist - Song, Live" gives
		// fields[6] = "Artist - Song, Live".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		// Fewer than seven fields means the server sent something other than the status line.
		if (fields.length < 7) {
			return TrackInfo.empty();
		}
		try {
			TrackInfo info = new TrackInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			// The stream status field, stored as the number the server sends.
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			// The server's capacity, shown as "Listeners: X of Y".
			info.listenerCapacity = info.maxListeners;
			// The unique-listener count in fields[4] is not read.
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return TrackInfo.empty();
		}
	}
}
