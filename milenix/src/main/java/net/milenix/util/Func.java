package net.milenix.util;

/**
 * Represents a function that accepts one argument and produces a result.
 * <p>
 * This is a functional interface whose functional method is {@link #apply(Object)}.
 */
@FunctionalInterface
public interface Func<T, R> {
    /**
     * Unlike java.util.function.Function, apply may throw checked exceptions.
     */
    R apply(T t) throws Exception;
}
