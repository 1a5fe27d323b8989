/*
 * Null-aware equality: two nulls are equal, a null and a non-null are not.
 */
package com.talveno.fntrimani;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
