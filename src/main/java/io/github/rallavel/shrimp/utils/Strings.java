package io.github.rallavel.shrimp.utils;

import java.util.function.Predicate;

/**
 * String helpers.
 */
public final class Strings {

	private Strings() { }

	/**
	 * Tests whether a string is null or empty.
	 * 
	 * @return a predicate, true for null or "".
	 */
	public static Predicate<String> isNullOrEmpty() {
		// A blank string such as " " is neither null nor empty, so it tests false.
		return value -> value == null || value.isEmpty();
	}
}
