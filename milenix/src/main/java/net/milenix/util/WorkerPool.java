/*
 * Runs a whole stream pipeline as one task on a private ForkJoinPool, so parallel operations
 * started inside that task use this pool's workers rather than the common pool. Each process call
 * blocks until the function or consumer ends and returns its result. Failures come back unchecked:
 * a RuntimeException from inside is rethrown as is, and anything else is wrapped in a new
 * RuntimeException.
 */
package net.milenix.util;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

public class WorkerPool {
    private final ForkJoinPool pool;

    public WorkerPool(int parallelism) {
        // No uncaught-exception handler, and asyncMode false, so workers take their own queued
        // tasks last-in first-out.
        pool = new ForkJoinPool(parallelism, new MyWorkerThreadFactory(), null, false);
    }

    public <T, R> R process(Collection<T> coll, Function<Stream<T>, R> func) {
        // A parallel stream, so the terminal operation inside func can split across this pool.
        return process(coll.parallelStream(), func);
    }

    public <T, R> R process(Stream<T> stream, Function<Stream<T>, R> func) {
        ForkJoinTask<R> fut = pool.submit(() -> func.apply(stream));
        try {
            // Blocks the calling thread until func returns or throws.
            return fut.get();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            // Example: an IllegalStateException thrown in func reaches the caller as itself, while
            // a checked exception or an Error arrives wrapped in a RuntimeException.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause(); 
            }
            throw new RuntimeException(ex.getCause());
        }
    }

    public <T> void process(Collection<T> coll, Consumer<Stream<T>> consumer) {
        process(coll.parallelStream(), consumer);
    }

    public <T> void process(Stream<T> stream, Consumer<Stream<T>> consumer) {
        // Same as the function overload, with no result to return.
        ForkJoinTask fut = pool.submit(() -> consumer.accept(stream));
        try {
            fut.get();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause(); 
            }
            throw new RuntimeException(ex.getCause());
        }
    }

    public ForkJoinPool getPool() {
        return pool;
    }

    private static class MyWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {
        @Override
        public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
            return new MyWorkerThread(pool);
        }
    }

    /**
     * Adds no behavior; gives the pool's threads their own class.
     */
    private static class MyWorkerThread extends ForkJoinWorkerThread {
        protected MyWorkerThread(ForkJoinPool pool) {
            super(pool);
        }
    }
}
