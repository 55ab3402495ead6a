package se.dradedex.component;

import java.awt.Cursor;
import java.awt.Window;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixUtilities;

/**
 * Support for using wait cursor in threaded code. 
 * Intended to make it less complicated to handle nested/overlapped wait cursors.
 */
public class WaitCursor {
    
    private final Window parent;    
    /**
     * Delay is in milliseconds. Work that ends sooner never shows the wait cursor.
     */
    private long delay = 200;   // Delay time defaults to 200ms
    /**
     * This counts outstanding work. The default cursor comes back only when it returns to zero.
     */
    private int nWorkers = 0;
    private ScheduledFuture pendingWaitCursor;

    public WaitCursor(Window parent) {
        this.parent = parent;
    }
    
    public WaitCursor(Window parent, long delay) {
        this.parent = parent;
        this.delay = delay;
    }
    
    public WaitToken getToken() {
        return new WaitToken(this);
    }
    
    public synchronized void workStarted() {
        nWorkers++;
        // At most one schedule is pending. A new one is made only after the previous one has run
        // or been cancelled.
        if (pendingWaitCursor == null || pendingWaitCursor.isDone() || pendingWaitCursor.isCancelled()) {
            pendingWaitCursor = MileNixUtilities.schedule(() -> parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)), delay, TimeUnit.MILLISECONDS);
        }
    }
    
    public synchronized void workDone() {
        nWorkers--;
        // Extra workDone calls clamp the count at zero instead of letting it go negative.
        if (nWorkers < 0) { nWorkers = 0; }
        if (nWorkers == 0) {
            if (pendingWaitCursor != null) pendingWaitCursor.cancel(false);
            parent.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Meant for try-with-resources. Creating a token calls workStarted, and close calls workDone.
     */
    public static class WaitToken implements AutoCloseable {
        private final WaitCursor waitCursor;
        
        /**
         * Create and install a WaitToken. If the wait cursor is not already set
         * it will be set after the set delay time if the work is still ongoing.
         * 
         * @param callerComp Not used; the WaitCursor of the application frame is used.
         */
        public WaitToken(JComponent callerComp) {
            waitCursor = MileNixContext.getInstance().getFrame().waitCursor;
            waitCursor.workStarted();
        }
        
        public WaitToken(WaitCursor waitCursor) {
            this.waitCursor = waitCursor;
            waitCursor.workStarted();
        }
        
        /** If the work is done the wait cursor will be removed. */
        @Override
        public void close() {
            waitCursor.workDone();
        }
    }
}
