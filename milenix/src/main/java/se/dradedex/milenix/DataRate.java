package se.dradedex.milenix;

import java.text.DecimalFormat;
import java.util.LinkedList;

/**
 * Helper class for showing progress of download or upload.
 *
 */
public class DataRate {
    
    private String kiloUnit = "KB";
    private String megaUnit = "MB";

    private DecimalFormat twoDec = new DecimalFormat("0.00");
    
    /**
     * The first sample ever recorded.
     */
    private Sample initial;
    
    /**
     * Each sample records its value together with System.nanoTime() taken when it is constructed,
     * so rates are always measured in elapsed nanoseconds.
     */
    private static class Sample {
        public Sample(long value) {
            this.value = value;
        }
        
        long time = System.nanoTime();
        long value;
    }
    
    private LinkedList<Sample> buffer = new LinkedList<>();
    
    /**
     * Use the last 6 secs by default
     */
    private int bufSizeSecs = 6;
    
    public DataRate() {
        
    }
    
    public DataRate(int bufSizeSecs) {
        this.bufSizeSecs = bufSizeSecs;
    }
    
    public DataRate(String kiloUnit, String MegaUnit) {
        this.kiloUnit = kiloUnit;
        megaUnit = MegaUnit;
    }
    
    /**
     * Whole seconds between the oldest and newest buffered sample, truncated; for example 2.9 s
     * gives 2. It is 0 with fewer than two samples.
     */
    private synchronized int getBufferSpanSecs() {
        if (buffer.size() < 2) {
            return 0;
        } else {
            return (int) ((buffer.getLast().time - buffer.getFirst().time)/1000000000L);
        }
    }
    
    public synchronized void update(long value) {
        Sample t1 = new Sample(value);
        
        if (this.initial == null) {
            this.initial = t1;
        }
        
        // The comparison is against the oldest buffered value, not the newest, so a reset in the
        // counter discards all older samples.
        if (!buffer.isEmpty() && value < buffer.getFirst().value) {
            // Value went backwards, so start over
            buffer.clear();
        }
        
        buffer.add(t1);
        
        // Keep the buffer size limited
        
        Sample tFirst = buffer.getFirst();
        
        // With the default of 6 seconds, samples older than 6e9 ns before the newest one are
        // dropped.
        long targetT0 = t1.time - bufSizeSecs*1000000000L;
        
        // At least two samples are always kept, so a rate can still be computed after a long pause
        // between updates.
        while (tFirst.time < targetT0 && buffer.size() > 2) {
            buffer.removeFirst();
            tFirst = buffer.getFirst();
        }
    }
    
    /**
     * UI components need some mechanism to throttle the update frequency.
     */
    double lastValue;
    long timeThreshold;
    /**
     * Returns a cached rate that is recomputed at most once per second. The first call recomputes
     * because timeThreshold starts at 0.
     */
    public synchronized double current() {
        long now = System.nanoTime();
        if (now - timeThreshold > 1000000000L) { // Never more frequent than every second
            lastValue = doGetCurrent();
            timeThreshold = now;
        }
        return lastValue;
    }

    private double doGetCurrent() {
        double res;
        
        if (buffer.size() > 1) {
            /**
             * Average speed (no weighting yet) between the oldest and the
             * newest buffered sample.
             */
            Sample t0 = buffer.getFirst();
            Sample t1 = buffer.getLast();
            
            // The result is units per second. For example, 3,000,000 units over 1.5e9 ns gives
            // 2,000,000 per second.
            res = (double) (t1.value - t0.value) / (t1.time - t0.time) * 1E09;
        } else {
            res = 0;
        }
        return res;
    }
    
    /**
     * Represent as a string
     */
    public String toString() {
        double rate = current();
        // Rates above 1,048,576 per second are shown in the mega unit; lower rates, including 0,
        // are shown in the kilo unit.
        if (rate > 1024*1024) {
            return formatAsMega(rate) + " " + megaUnit + "/s";
        } else {
            return formatAsKilo(rate) + " " + kiloUnit + "/s";
        }
    }
    
    /**
     * Get estimated time left expressed as a string
     */
    public String estTimeLeft(long bytesLeft) {
        String res;
        // An estimate is given only after at least 3 seconds of samples. If current() is 0, the
        // division gives Infinity, which the int cast turns into Integer.MAX_VALUE.
        if (getBufferSpanSecs()>=3) {
            res = timerFormat((int) (bytesLeft/current()));
        } else {
            res = "";
        }
        
        return res;
    }
    
    protected String formatAsMega(double value) {
        return twoDec.format(value/1024/1024);
    }

    protected String formatAsKilo(double value) {
        return twoDec.format(value/1024);
    }
    
    /**
     * Pad a number to at least two digits.
     */
    private static String twoDigits(int x) {
        if (x  < 10)
            return "0" + x;
        else
            return x + "";
    }
    /**
     * Format a number of seconds as hours:minutes:seconds.
     */
    public static String timerFormat(int secs) {
        // For example, 3725 seconds gives "1:02:05". Hours are not padded and are not capped at
        // 24.
        int hours = secs / 3600;
        int minutes = (secs % 3600) / 60;
        secs %= 60;
        return ("" + hours + ":" + twoDigits(minutes) + ":" + twoDigits(secs));
    }
}
