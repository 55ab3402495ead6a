package net.milenix.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded work queue for a ThreadPoolExecutor: offer waits for room instead of failing, so a
 * producer that submits faster than the workers run is held back rather than rejected.
 */
public class LimitedQueue<E> extends LinkedBlockingQueue<E> {

	public LimitedQueue(int maxSize) {
		super(maxSize);
	}

	@Override
	public boolean offer(E e) {
		try {
			put(e);
			return true;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
