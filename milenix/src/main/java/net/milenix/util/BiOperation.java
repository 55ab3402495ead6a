package net.milenix.util;

/**
 * Represents an operation that accepts two input arguments and which may throw an exception.
 */
@FunctionalInterface
public interface BiOperation<T, U> {
    /**
     * Like BiConsumer, but checked exceptions propagate to the caller.
     */
    void accept(T t, U u) throws Exception;
}
