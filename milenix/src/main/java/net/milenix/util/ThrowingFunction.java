/*
 * Function whose apply may throw the checked exception type E.
 */
package net.milenix.util;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
	R apply(T t) throws E;
}
