package com.talveno.fntrimani;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written for real.
public final class DownloadUtil {

	public interface ProgressListener {
		int getMinimumChunkSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadUtil() {
	}

	public static void download(String url, File target, String acceptHeader, 
		Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
	}
}
