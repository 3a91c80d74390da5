/*
 * Holds static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.telnono.music.jojo.siwa123;

/** Small object helpers. */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/** Null-safe equality: two nulls are equal, a null never equals a non-null. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
