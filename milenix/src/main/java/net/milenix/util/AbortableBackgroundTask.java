package net.milenix.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.milenix.component.JProgressManager;

import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.OperationAbortedException;

/**
 * Class that shows a progress bar in the JProgressManager after a certain time if the task hasn't
 * completed by then. If the task is aborted (by pressing the cancel button on the JProgressManager),
 * the specified action is run (such as setting a boolean variable to true).
 */
public class AbortableBackgroundTask<T> {
    private final JProgressManager pm;
    private final JProgressManager.TaskStatus ts;
    private int millisToPopup = 1000;

    public AbortableBackgroundTask(JProgressManager progressManager, String message) {
        this.pm = progressManager;
        this.ts = new JProgressManager.TaskStatus(message);
        ts.setIndeterminate(true);
        ts.setStringPainted(false);
    }

    public void removeTaskStatus() {
        pm.removeTask(ts);
    }

    public void setSubMessage(String message) {
        ts.setSubMessage(message);
    }

    public void onAbort(Runnable r) {
        ts.onAbort(r);
    }

    public int getMillisToPopup() {
        return millisToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    /**
     * Runs the callable on the calling thread. The progress entry appears only if the callable is
     * still running after millisToPopup ms. The finally block cancels the pending popup and
     * removes the entry whether the callable returns or throws, so a quick task never shows
     * anything.
     */
    public T call(Callable<T> callable) throws Exception, OperationAbortedException {
        ScheduledFuture showTaskStatusFuture = MileNixUtilities.schedule(() -> {
            pm.addTask(ts);
            pm.startTask(ts);
        }, millisToPopup, TimeUnit.MILLISECONDS);

        try {
            return callable.call();
        } finally {
            showTaskStatusFuture.cancel(true);
            pm.removeTask(ts);
        }
    }
}
