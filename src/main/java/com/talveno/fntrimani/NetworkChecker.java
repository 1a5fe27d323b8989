/*
 * Static helpers that answer whether a network is connected and whether it is unmetered. Both go
 * through activeNetwork, which returns null until init has stored a context, so before init every
 * answer is false.
 */
package com.talveno.fntrimani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's connectivity through the application context, which AudioApplication sets
 * with init when the process starts.
 */
public final class NetworkChecker {

	private static Context appContext;

	private NetworkChecker() {
	}

	static void init(Context context) {
		// Keeping the application context rather than the given one avoids holding on to an
		// activity.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		if (appContext == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(
			Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both come back as null, which isAvailable reads
		// as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * Queued downloads start by themselves only on a connection that is not metered.
	 */
	public static boolean isAutoDownloadAllowed() {
		// Returning here also guarantees init has run, so appContext is set for the lookup below.
		if (!isAvailable()) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(
			Context.CONNECTIVITY_SERVICE);
		return !manager.isActiveNetworkMetered();
	}
}
