package se.dradedex.milenix;

import javax.swing.SwingUtilities;

import se.dradedex.component.JNotification;

/**
 * A watchdog which will dump all threads and interrupt the awt thread if it has
 * not been visited between two consecutive sleeps.
 * 
 */
public class Watchdog {

    private static Watchdog theInstance;

    private WatchdogThread watchdogThread;
    private Thread awtThread;
    private long checkInterval = 20000;
    private boolean enabled = true;

    /**
     * Runs on the event dispatch thread and remembers that thread on its first run, so it can be
     * interrupted later.
     */
    private final Runnable resetter = new Runnable() {
        @Override
		public void run() {
            if (awtThread == null)
                awtThread = Thread.currentThread();
            watchdogThread.visit();
        }
    };

    /**
     * Access to the global Watchdog instance. If needed, it will be created.
     * 
     * @return This instance
     */
    public static Watchdog getInstance() {
        if (theInstance == null)
            theInstance = new Watchdog();
        return theInstance;
    }

    /**
     * Get the interval (in milliseconds) between two consecutive visits to the AWT thread.
     * The default interval is 20 seconds.
     * @return The interval
     */
    public long getCheckInterval() {
        return checkInterval;
    }

    /**
     * Set the interval (in milliseconds) between two consecutive visits to the AWT thread.
     * @param checkInterval The interval
     */
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
     * Does nothing if a watchdog thread is already alive, so calling it twice never starts two
     * threads.
     */
    public void run() {
        if (watchdogThread != null && watchdogThread.isAlive())
            return;
        watchdogThread = new WatchdogThread();
        watchdogThread.start();
    }

    public void stop() {
        // Fails with NullPointerException if run() was never called.
        if (watchdogThread.isAlive())
            watchdogThread.interrupt();
    }

    public boolean isRunning() {
        return watchdogThread != null && watchdogThread.isAlive();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private class WatchdogThread extends Thread {

        private volatile boolean visited = false;

        public WatchdogThread() {
            super("Watchdog");
        }

        @Override
        public void run() {
            try {
                do {
                    // The resetter is queued, then the thread waits one interval. If the event
                    // thread never ran it in that time, the event thread is treated as hung.
                    SwingUtilities.invokeLater(resetter);
                    synchronized (this) {
                        wait(checkInterval);
                    }
                    if (!visited && enabled) {
                        // Dump text file
                    	MileNix.dumpThreads();
                        // Inform the user about the situation
                        MileNixFrame window = MileNixContext.getInstance().getFrame();
                        if (window != null)
                            window.showNotification(new JNotification("Full thread dump saved to thread-dump.txt"));
                         // Interrupt the AWT thread
                        if (awtThread != null)
                            awtThread.interrupt();
                        // The watchdog ends after the first hang it reports. run() must be called
                        // again to restart monitoring.
                        return;
                    }
                    // Reset for the next round. A visit that arrives late counts toward that
                    // round.
                    visited = false;
                } while (true);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        public void visit() {
            visited = true;
        }
    }
}
