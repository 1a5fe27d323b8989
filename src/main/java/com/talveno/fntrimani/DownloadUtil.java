/*
 * Streams an HTTP response into a file. The response's content type is checked first, then bytes
 * are copied in 8 KB reads while a ProgressListener is told the total and the running count. The
 * listener's getMinimumChunkSize spaces the reports, and a true from onProgress is the only way to
 * stop early. The input stream and the connection are closed on every path, and the target is
 * deleted unless the copy ends uncancelled.
 */
package com.talveno.fntrimani;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress as it goes.
 */
public final class DownloadUtil {

	public interface ProgressListener {
		int getMinimumChunkSize();

		// Returns true to cancel the download
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadUtil() {
	}

	/**
	 * Refuses an answer whose MIME type is listed, before the target is touched. Progress is
	 * reported every minimum chunk and once at the end, to a listener that may be null when no
	 * progress is wanted. A download that is cancelled or fails leaves no partial file behind.
	 */
	public static void download(String url, File target, String acceptHeader, 
		Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getInputStream sends the request and throws for an error status, so the target is
			// never opened in that case.
			InputStream in = connection.getInputStream();
			// "text/html; charset=UTF-8" gives "text/html"
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " from " + url);
				}
			}
			// An unknown length (-1) is given as 0
			if (listener != null) {
				listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			}
			// Becomes true only after the copy and the last report finish without a cancel; an
			// exception or a cancel leaves it false, so the finally deletes the target.
			boolean complete = false;
			try (OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				long count = 0;
				long reported = 0;
				boolean cancelled = false;
				int read;
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					count += read;
					// With a minimum of 100000 and a 250000-byte body, reports go out once count
					// first reaches 100000 or more, again 100000 after that, and the rest comes
					// from the final report below; a minimum of 0 reports after every read.
					if (listener != null && count - reported >= listener.getMinimumChunkSize()) {
						reported = count;
						cancelled = listener.onProgress(count);
					}
				}
				// Sends the remaining count once; a cancel here still deletes a file that was
				// fully written.
				if (listener != null && !cancelled && count > reported) {
					cancelled = listener.onProgress(count);
				}
				complete = !cancelled;
			} finally {
				in.close();
				if (!complete) {
					target.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
