package se.dradedex.milenix;

/**
 * Named thread with a cancellation flag: abort sets the volatile flag, which other threads can
 * see, and then interrupts the thread.
 */
class SkinLoadingThread extends Thread {

    private volatile boolean aborted;
    
    public SkinLoadingThread() {
        super("Skin loading thread");
    }

    public boolean isAborted() {
        return aborted;
    }

    public void abort() {
        aborted = true;
        interrupt();
    }
}
