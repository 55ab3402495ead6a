/*
 * Runs a task on the JavaFX Application Thread and blocks the caller until it finishes, rethrowing
 * any exception from it as an InvocationTargetException.
 */
package net.milenix.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Swing-style helpers for the JavaFX platform
 */
public class FXPlatform {

    public static void invokeAndWait(Task task) throws InvocationTargetException, InterruptedException {
        var latch = new CountDownLatch(1);
        TaskWrapper tw = new TaskWrapper() {
            public void run() {
                try {
                    task.call();
                } catch (Exception t) {
                    throwable = t;
                }
                finally {
                    latch.countDown();
                }
            }
        };
        Platform.runLater(tw);
        // This must not be called on the JavaFX thread itself, because the queued task would then
        // wait behind the blocked caller.
        latch.await();
        if (tw.throwable != null)
            throw new InvocationTargetException(tw.throwable);
    }

    private static abstract class TaskWrapper implements Runnable {
        Throwable throwable;
    }

}
