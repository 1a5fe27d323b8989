/*
 * Holds a stream's title, fixed at construction, and mutable integer counters. empty() always
 * returns the same shared instance, so callers can test for it with ==.
 */
package com.talveno.fntrimani;

/**
 * What a SHOUTcast server reports of its stream: the song playing and the listener counts.
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo("");

	private final String title;
	int online;
	int currentListeners;
	int listenerCapacity;
	int peakListeners;
	int maxListeners;
	int bitrate;

	TrackInfo(String title) {
		this.title = title;
	}

	/**
	 * The one instance that stands for "no information"; callers compare with it by reference.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}
}
