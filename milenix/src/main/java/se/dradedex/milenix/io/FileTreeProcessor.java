package se.dradedex.milenix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.stream.Stream;

import se.dradedex.io.CachedFile;
import se.dradedex.milenix.OperationAbortedException;

/**
 * Processes a file tree as a parallel stream in a ForkJoinPool of its own.
 * The pool is shut down after process() has submitted its task, and can be
 * shut down at once by close() or shutdownNow().
 */
public class FileTreeProcessor implements AutoCloseable {

    /**
     * A stream can be consumed once, and process() shuts the pool down, so each processor supports
     * one process() call.
     */
    private final Stream<File> stream;
    private ForkJoinPool thePool;

    public FileTreeProcessor(FileTreeCollection collection) {
        // Eight worker threads by default.
        this(collection, 8);
    }

    public FileTreeProcessor(FileTreeCollection collection, int nThreads) {
        this.stream = collection.stream();
        init(nThreads);
    }

    public FileTreeProcessor(File[] files, FileFilter filter) {
        this.stream = walk(Stream.of(files),
                t -> t.isDirectory() ? Stream.of(CachedFile.listFiles(t, filter)) : Stream.empty());
        init(8);
    }

    /**
     * Each element followed by its descendants, depth first.
     */
    private static Stream<File> walk(Stream<File> files, Function<File, Stream<File>> children) {
        return files.flatMap(f -> Stream.concat(Stream.of(f), walk(children.apply(f), children)));
    }

    private void init(int nThreads) {
        // asyncMode true gives FIFO scheduling for forked tasks that are never joined; null means
        // no handler for uncaught exceptions.
        thePool = new ForkJoinPool(nThreads, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
    }

    @Override
    public void close() {
        shutdownNow();
    }

    public void shutdownNow() {
        thePool.shutdownNow();
    }

    public boolean isShutdown() {
        return thePool.isShutdown();
    }

    /**
     * Call this method to traverse the file tree in parallel,
     * and to perform an operation on the files.
     */
    public <R> R process(Function<Stream<File>, R> func) throws IOException, OperationAbortedException {
        try {
            // Running func inside the pool keeps the parallel stream's work on this pool's
            // workers.
            ForkJoinTask<R> task = thePool.submit(() -> func.apply(stream.parallel()));
            // shutdown() rejects new submissions but lets the submitted task finish.
            thePool.shutdown();
            return task.get();
        } catch (InterruptedException ex) {
            System.out.println("Interrupted");
            throw new OperationAbortedException();
        } catch (ExecutionException ex) {
            // Unwraps I/O failures raised inside the stream, such as an unlistable directory, back
            // into IOException.
            if (ex.getCause() instanceof UncheckedIOException) {
                throw (IOException) ex.getCause().getCause();
            } else if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
    }

    public long getTotalByteSize() throws IOException, OperationAbortedException {
        return process(files -> files.filter(f -> f.isFile()).mapToLong(File::length).sum());
    }
}
