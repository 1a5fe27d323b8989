/*
 * Static preference lookups; the player type ignores its context and is always STREAM.
 */
package com.talveno.fntrimani;

import android.content.Context;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The app has one kind of player: it streams or plays each track as it is given.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
