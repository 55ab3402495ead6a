package se.dradedex.util;

/**
 * Measure time between start-stop.
 */
public class Timer {
    private long startTime = 0L;
    private long millis = 0L;
    private boolean running = false;
    private String label = "";

    
    /**
     * Create a timer.
     */
    public Timer() {
        ;
    }
    
    /**
     * Create a timer supplying a label for toString().
     *
     * @param label label
     */
    public Timer(String label) {
        this.label = label + ": ";
    }
    
    
    /**
     * Start the timer.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }
    
    /**
     * Stop the timer.
     */
    public void stop() {
        if (running) {
            // Time adds up across start-stop cycles, so starting again after stop continues the
            // total rather than restarting it.
            millis += System.currentTimeMillis() - startTime;
            running = false;
        }
    }
    
    /**
     * Reset the timer to zero.
     */
    public void reset() {
        // This does not change running. A running timer keeps running, measured from now.
        startTime = System.currentTimeMillis();
        millis = 0L;
    }
    
    /**
     * Get the measured time in milliseconds.
     *
     * @return time
     */
    public long getMillis() {
        if (running) {
            // While running, the result includes the lap in progress.
            return System.currentTimeMillis() - startTime + millis;
        } else {
            return millis;
        }
    }
    
    /**
     * Get a string representation of the time in seconds (label included).
     *
     * @return time string
     */
    @Override
    public String toString() {
        // Shown in seconds, for example 1500 ms becomes "1.5s".
        return label + getMillis()/1000f + "s";
    }
}
