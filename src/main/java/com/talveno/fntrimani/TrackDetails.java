/*
 * Plain holder of three tag strings, all null until assigned.
 */
package com.talveno.fntrimani;

/**
 * A track's tags.
 */
public class TrackDetails {

	String artist;
	String album;
	String year;
}
