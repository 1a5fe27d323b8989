/*
 * Initialises NetworkChecker with the application once, before any activity or service of the app
 * is created.
 */
package com.talveno.fntrimani;

import android.app.Application;

public class AudioApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkChecker.init(this);
	}
}
