package se.dradedex.util;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * An unbounded blocking queue that hands out the most recently added task first, so that a
 * thread pool works on the latest requests before older ones. Tasks are added at the head,
 * where take and poll remove them.
 */
public class BlockingLifoQueue extends LinkedBlockingDeque<Runnable> {

    @Override
    public boolean add(Runnable e) {
        addFirst(e);
        return true;
    }

    @Override
    public boolean offer(Runnable e) {
        return offerFirst(e);
    }

    @Override
    public void put(Runnable e) throws InterruptedException {
        putFirst(e);
    }

    @Override
    public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(e, timeout, unit);
    }
}
