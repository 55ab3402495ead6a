package se.dradedex.milenix;

/**
 * Counter that lets a thread wait until it has dropped back to zero.
 */
class Latch {
    /**
     * Plain field: guarded by this object's monitor in every method.
     */
    private int counter;

    public synchronized void awaitZero() throws InterruptedException {
        while (counter != 0)
            wait();
    }

    public synchronized void countUp() {
        counter++;
    }

    public synchronized void countDown() {
        counter--;
        // Wakes one waiter, which then checks again whether the counter is zero.
        notify();
    }
}
