package se.dradedex.util;

/**
 * Interface for callbacks.
 */
public interface Callback {

    /**
     * Callback method.
     */
    void call(Object object);
}
