package io.github.rallavel.shrimp.utils;

import java.util.Optional;
import java.util.function.Function;

/**
 * Access to the process environment.
 */
public final class Environment {

	private Environment() { }

	/**
	 * Gives the environment variable of the supplied name.
	 * 
	 * @return a function that returns the variable's value, empty when the variable is unset.
	 */
	public static Function<String, Optional<String>> stringValue() {
		// Each call reads the environment anew. An unset variable gives an empty Optional, never
		// null.
		return name -> Optional.ofNullable(System.getenv(name));
	}
}
