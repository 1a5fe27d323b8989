/*
 * An enum with a single constant, STREAM.
 */
package com.talveno.fntrimani;

public enum PlayerType {
	STREAM
}
