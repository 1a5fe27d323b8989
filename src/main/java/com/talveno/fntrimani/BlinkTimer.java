/*
 * Repeats a tick on the thread whose looper backs the Handler: each run calls tick, then posts
 * itself again after interval ms while running holds, so clearing running ends the chain.
 */
package com.talveno.fntrimani;

import android.os.Handler;

/**
 * Runs a Runnable every interval on the main thread while running is set. The owner posts task to
 * start it, and removes it from handler and clears running to stop it.
 */
public class BlinkTimer {

	final Handler handler = new Handler();
	int interval = 500;
	boolean running;
	final Runnable task;

	public BlinkTimer(final Runnable tick) {
		task = new Runnable() {
			@Override
			public final void run() {
				tick.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
