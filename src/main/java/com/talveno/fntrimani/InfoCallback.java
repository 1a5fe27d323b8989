/*
 * A one-method callback that is handed a TrackDetails.
 */
package com.talveno.fntrimani;

public interface InfoCallback {

	void onDetailsLoaded(TrackDetails details);
}
