package se.dradedex.util;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task after a delay, cancelling any task still pending from an earlier
 * call.
 */
public class IdleExecutor {

    /**
     * A single thread, so scheduled tasks never run concurrently with each other.
     */
    private ScheduledExecutorService delayedService = createService();
    private ScheduledFuture future;
    private int delay;
    private TimeUnit delayUnit;

    /**
     * The delay is counted in delayUnit: (2, SECONDS) waits two seconds.
     */
    public IdleExecutor(int delay, TimeUnit delayUnit) {
        this.delay = delay;
        this.delayUnit = delayUnit;
    }

    /**
     * The thread ends once idle with nothing queued, and is started again when a task is scheduled.
     */
    private static ScheduledExecutorService createService() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Delayed service"));
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public ScheduledFuture getFuture() {
        return future;
    }

    public void cancel() {
        cancel(false);
    }

    /**
     * Cancel the execution, if not done.
     *
     * @param interrupt Whether to interrupt the execution or not.
     */
    public void cancel(boolean interrupt) {
        // A task that has already started is left running unless interrupt is true.
        if (future != null && !future.isDone()) {
            future.cancel(interrupt);
        }
    }

    public boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    public Future onIdle(Runnable r) {
        // Each call restarts the wait, so of a burst of calls only the last task runs, one delay
        // after the final call.
        cancel();
        future = delayedService.schedule(r, delay, delayUnit);
        return future;
    }
}
