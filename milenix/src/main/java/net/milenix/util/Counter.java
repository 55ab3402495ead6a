package net.milenix.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter which can be incremented and decremented.
 */
public class Counter extends AtomicLong {
    /**
     * Discards the new value that incrementAndGet returns.
     */
    public void next() {
        incrementAndGet();
    }

    public void previous() {
        decrementAndGet();
    }
}
