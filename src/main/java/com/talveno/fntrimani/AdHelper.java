/*
 * Static entry points for ads that callers may invoke at any time; none of them touch the activity
 * or layout they receive.
 */
package com.talveno.fntrimani;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is an outside service this build does not include. It shows
 * no ads: the ad layout stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadInto(Activity activity, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
