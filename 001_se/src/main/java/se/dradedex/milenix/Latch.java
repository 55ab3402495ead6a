package se.dradedex.milenix;

/**
 * Counter that lets a thread wait until it has dropped back to zero.
 */
class Latch {
    /**
     * Plain field: countUp is not synchronized, unlike the other methods.
     */
    private int counter;

    public synchronized void awaitZero() throws InterruptedException {
        while (counter != 0)
            wait();
    }

    public void countUp() {
        counter++;
    }

    public synchronized void countDown() {
        counter--;
        // Wakes one waiter, which then checks again whether the counter is zero.
        notify();
    }
}
