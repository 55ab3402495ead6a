/*
 * Counts work that is still running: workStarted increments the count, and workDone decrements it
 * and notifies a waiter. waitForIdle blocks until the count reaches zero or a timeout passes. Each
 * workDone must follow a matching workStarted.
 */
package se.dradedex.util;

import java.util.concurrent.atomic.AtomicInteger;

import se.dradedex.milenix.MileNix;

public class WorkCounter {
	private AtomicInteger count = new AtomicInteger(0);

	public boolean waitForIdle() {
		return waitForIdle(0);
	}

	/**
	 * Returns false only when the timeout expires first; an interrupt returns true. Example: with
	 * a timeout of 500 and 200 ms already elapsed, the next wait lasts 300 ms.
	 */
	public synchronized boolean waitForIdle(int millisTimeout) {
		if(count.get() <= 0)
			return true;

		long startTime = System.nanoTime();
		long elapsed = 0;
		try {
			// A zero timeout waits until notified
			while(millisTimeout == 0 || (elapsed = System.nanoTime() - startTime)/1000000 < millisTimeout) {
				wait(millisTimeout - elapsed/1000000);
				if(count.get() == 0)
					break;
			}

			if(millisTimeout > 0 && elapsed/1000000 >= millisTimeout) {
				MileNix.logger.warning("Timeout from waitForIdle");
				return false;
			}

			return true;
		} catch(InterruptedException e) {
			return true;
		}
	}

	public void workStarted() {
		count.incrementAndGet();
		printState();
	}

	public int getCount() {
		return count.get();
	}

	public synchronized void workDone() {
		if(count.get() == 0)
			throw new IllegalStateException("Calling workDone without prior workStarted");

		count.decrementAndGet();
		// Wakes a thread blocked in waitForIdle so it rechecks the count.
		notify();
		printState();
	}

	private void printState() {
	}
}
