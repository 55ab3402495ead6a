/*
 * Runs remote file-system work on a fixed set of 16 threads, and each task borrows a connection
 * from a commons-pool2 GenericObjectPool capped at maxConn. Connections are opened from the
 * UploadBean's server settings. While borrowed they are tracked in activeConnections, so
 * getBytesInTransfer can sum their byte counts for the optional progress monitor. submit queues
 * work and records its Future; awaitCompletion waits on all of them and rethrows a failure as its
 * checked type. A fatal error is stored in throwable, so later submits and awaitCompletion rethrow
 * it. shutdown, also reached through close, closes the pool and stops the threads.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSBean;
import net.milenix.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

import se.dradedex.util.NamedThreadFactory;

class RemoteFSWorkers<T, R> implements AutoCloseable {

    private final GenericObjectPool<Connection> pool;
    /**
     * Replaced by initWorkers after abortWorkers has shut the previous set down.
     */
    private ExecutorService workers = createWorkers();
    /**
     * Futures added by submit; awaitCompletion waits on them and then clears the list.
     */
    private List<Future<R>> results = new ArrayList<>();
    /**
     * Set by RemoteCallable when a task fails fatally; checkThrowable rethrows it.
     */
    private Throwable throwable;
    private RemoteFSProgressMonitor monitor;
    /**
     * Connections currently borrowed, guarded by synchronizing on the set itself; the pool
     * callbacks add on activate and remove on passivate.
     */
    Set<Connection> activeConnections = new HashSet<>();

    public RemoteFSWorkers(final UploadBean uploadBean, int maxConn) {
        pool = new GenericObjectPool<Connection>(
                new BasePooledObjectFactory<Connection>() {
                    private int connectionNumber;

                    @Override
                    public void activateObject(PooledObject<Connection> pooledObject) throws Exception {
                        // Runs when a connection is handed out; zeroing its count stops a reused
                        // connection from reporting bytes left over from earlier work.
                        synchronized (activeConnections) {
                            activeConnections.add(pooledObject.getObject());
                            pooledObject.getObject().bytesInTransfer = 0;
                        }
                    }

                    @Override
                    public void passivateObject(PooledObject<Connection> pooledObject) throws Exception {
                        synchronized (activeConnections) {
                            activeConnections.remove(pooledObject.getObject());
                        }
                    }

                    @Override
                    public void destroyObject(PooledObject<Connection> pooledObject) throws Exception {
                        status("destroy");
                        // Disconnects only connections other than the bean's own RemoteFS.
                        if (pooledObject.getObject().remoteFS != uploadBean.getRemoteFS()) {
                            MileNix.logger.fine("Disconnecting");
                            pooledObject.getObject().remoteFS.disconnect();
                        }
                    }

                    @Override
                    public boolean validateObject(PooledObject<Connection> pooledObject) {
                        status("validate");
                        try {
                            // A connection is valid only while isConnected is true; a
                            // RemoteFSException counts as invalid.
                            return pooledObject.getObject().remoteFS.isConnected();
                        }
                        catch (RemoteFSException ex) {
                            return false;
                        }
                    }

                    @Override
                    public Connection create() throws Exception {
                        status("create");
                        // The bean's own connection is an info.cqs.remotefs one, so it cannot be
                        // reused here and every connection of the pool is opened anew.
                        {
                            MileNix.logger.fine("Connecting");
                            RemoteFSDelegate remoteFS = RemoteFSBean.createInstance();
                            remoteFS.setTransferProtocol(uploadBean.getTransferProtocol());
                            remoteFS.setForceUTF8(uploadBean.isFtpForceUTF8());
                            remoteFS.setPassiveMode(uploadBean.isPassiveMode());
                            remoteFS.setPort(uploadBean.getFtpPort());
                            remoteFS.setTrackDiskSpaceUsage(uploadBean.isMyjalbum());
                            remoteFS.connect(uploadBean.getFtpServer(), uploadBean.getFtpUser(), uploadBean.getFtpPassword());

                            // Numbers start at 0 for each pool and are used only for log output
                            // through toString.
                            return new Connection(remoteFS, connectionNumber++);
                        }
                    }

                    @Override
                    public PooledObject<Connection> wrap(Connection obj) {
                        return new DefaultPooledObject<Connection>(obj);
                    }

                    private void status(String event) {
                    }

                    public String getPoolStatus() {
                        return " active: " + pool.getNumActive() + " idle: " + pool.getNumIdle() + " waiters: " + pool.getNumWaiters();
                    }
                });
        // With LIFO off, idle connections are handed out in FIFO order, so borrowing rotates
        // through them instead of reusing the most recently returned one.
        pool.setMaxTotal(maxConn);
        pool.setLifo(false);
    }

    /**
     * Work that needs only the connection; the overloads of submit and executeNow wrap it in a
     * RemoteWork that returns null.
     */
    @FunctionalInterface
    public interface RemoteProcessor {

        void process(RemoteFS workerRemoteFS) throws IOException, RemoteFSException, OperationAbortedException;
    }

    /**
     * Keeps the object that is passed back to call; toString is used in the retry log message.
     */
    public static abstract class RemoteWork<T, R> {

        private T object;

        public RemoteWork(T object) {
            this.object = object;
        }

        public abstract R call(T object, RemoteFS workerRemoteFS) throws IOException, RemoteFSException, OperationAbortedException;

        @Override
        public String toString() {
            return object.toString();
        }
    }

    /**
     * Runs on the calling thread but still borrows a pooled connection and uses the same retry
     * logic. Unlike submit, it does not check throwable first. Unchecked failures are wrapped in a
     * RuntimeException.
     */
    public R executeNow(RemoteWork<T, R> rm) throws RemoteFSException, IOException {
        try {
            return new RemoteCallable<T, R>(rm).call();
        }
        catch (RemoteFSException | IOException | OperationAbortedException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Future<R> submit(RemoteWork<T, R> rm) throws RemoteFSException, IOException {
        // Refuses new work once a task has failed fatally; a thread pool that is already shut down
        // causes an OperationAbortedException.
        checkThrowable();
        try {
            Future<R> future = workers.submit(new RemoteCallable<T, R>(rm));
            results.add(future);
            return future;
        }
        catch (RejectedExecutionException ex) {
            throw new OperationAbortedException();
        }
    }

    public Future<R> submit(final T object, final RemoteProcessor processor) throws RemoteFSException, IOException {
        return submit(new RemoteWork<T, R>(object) {
            @Override
            public R call(T object, RemoteFS workerRemoteFS) throws IOException, RemoteFSException, OperationAbortedException {
                processor.process(workerRemoteFS);
                return null;
            }
        });
    }

    public R executeNow(final T object, final RemoteProcessor processor) throws RemoteFSException, IOException {
        return executeNow(new RemoteWork<T, R>(object) {
            @Override
            public R call(T object, RemoteFS workerRemoteFS) throws IOException, RemoteFSException, OperationAbortedException {
                processor.process(workerRemoteFS);
                return null;
            }
        });
    }

    /**
     * Waits in submission order and stops at the first failure, mapping its cause to a checked
     * type. An IllegalStateException, such as one from borrowing on a closed pool, is treated as
     * an abort. The finally block clears results even on failure, so futures that were not waited
     * on are dropped.
     */
    public void awaitCompletion() throws RemoteFSException, IOException {
        checkThrowable();
        try {
            for (Future<R> result : results) {
                result.get();
            }
        }
        catch (InterruptedException ex) {
            throw new OperationAbortedException();
        }
        catch (ExecutionException ex) {
            if (ex.getCause() instanceof OperationAbortedException) {
                throw (OperationAbortedException) ex.getCause();
            }
            if (ex.getCause() instanceof InterruptedException) {
                throw new OperationAbortedException();
            }
            if (ex.getCause() instanceof RemoteFSException) {
                throw (RemoteFSException) ex.getCause();
            }
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            if (ex.getCause() instanceof IllegalStateException) {
                throw new OperationAbortedException();
            }
            throw new RuntimeException(ex.getCause());
        }
        finally {
            results.clear();
        }
    }

    /**
     * Interrupts the threads and waits up to 10 seconds, ignoring any errors. The pool stays open,
     * so initWorkers can resume work.
     */
    public void abortWorkers() {
        if (!workers.isShutdown()) {
            try {
                workers.shutdownNow();
                workers.awaitTermination(10, TimeUnit.SECONDS);
                System.out.println("Aborted. All workers shut down");
            }
            catch (Exception e) {
            }
        }
    }

    public void initWorkers() {
        abortWorkers();
        workers = createWorkers();
    }

    /**
     * Reports the pool's state, not the thread pool's.
     */
    public boolean isShutdown() {
        return pool.isClosed();
    }

    public void shutdown() {
        if (!pool.isClosed()) {
            pool.close();
        }

        if (!workers.isShutdown()) {
            try {
                workers.shutdownNow();
                workers.awaitTermination(10, TimeUnit.SECONDS);
            }
            catch (Exception e) {
            }
            System.out.println("All workers shut down");
        }
    }

    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Sums only connections that are currently borrowed, since returned ones leave the set. Two
     * active connections at 1000 and 500 bytes give 1500.
     */
    public long getBytesInTransfer() {
        synchronized (activeConnections) {
            return activeConnections.stream().mapToLong(conn -> conn.bytesInTransfer).sum();
        }
    }

    public int getCurrentConnectionCount() {
        // Counts open connections, both borrowed and idle.
        return pool.getNumActive() + pool.getNumIdle();
    }

    /**
     * Rethrows the stored failure: IOException, RemoteFSException and unchecked types as they are,
     * anything else wrapped in a RuntimeException.
     */
    private void checkThrowable() throws IOException, RemoteFSException, OperationAbortedException {
        if (throwable != null) {
            try {
                throw throwable;
            }
            catch (IOException | RemoteFSException | RuntimeException ex) {
                throw ex;
            }
            catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    private ExecutorService createWorkers() {
        // Always 16 threads, whatever maxConn is; threads beyond the pool's cap wait in
        // borrowObject.
        return Executors.newFixedThreadPool(16, new NamedThreadFactory("RemoteFSWorker"));
    }

    /**
     * Registers itself as its RemoteFS's progress monitor, so transfer progress updates its own
     * count.
     */
    private class Connection implements RemoteFSProgressMonitor {

        RemoteFS remoteFS;
        long bytesInTransfer;
        private int connectionNumber;

        public Connection(RemoteFS remoteFS, int connectionNumber) {
            this.remoteFS = remoteFS;
            this.connectionNumber = connectionNumber;
            remoteFS.setProgressMonitor(this);
        }

        @Override
        public void bytesTransferred(long count) {
            // Stores this connection's latest count, then reports the sum over all active
            // connections to the monitor, not this single value.
            bytesInTransfer = count;
            if (monitor != null) {
                monitor.bytesTransferred(getBytesInTransfer());
            }
        }

        public int getConnectionNumber() {
            return connectionNumber;
        }

        @Override
        public String toString() {
            return "" + connectionNumber;
        }
    }

    private class RemoteCallable<T, R> implements Callable<R> {

        private RemoteWork<T, R> work;

        public RemoteCallable(RemoteWork<T, R> work) {
            this.work = work;
        }

        @Override
        public R call() throws Exception {
            // Stays null until a borrow succeeds, so finally returns only a connection that was
            // really borrowed.
            Connection conn = null;
            try {
                try {
                    conn = pool.borrowObject();
                }
                catch (RemoteFSException | IOException ex) {
                    // Opening another connection failed, so the pool is capped at the number that
                    // already exist and the borrow waits for one of them. For example, with
                    // maxConn 8 and 3 open connections, the cap becomes 3. With none open yet it
                    // becomes 1, so the borrow waits for one still being opened, or else connects
                    // once more and throws if that fails too.
                    int cap = Math.max(1, pool.getNumIdle() + pool.getNumActive());
                    MileNix.logger.info("Limited to " + cap + " connections");
                    pool.setMaxTotal(cap);
                    conn = pool.borrowObject();
                }
                catch (InterruptedException ex) {
                    // If another task has already stored a failure, that failure is rethrown
                    // instead of a plain abort.
                    if (throwable != null) {
                        throw (Exception) throwable;
                    }
                    else {
                        throw new OperationAbortedException();
                    }
                }
                catch (OperationAbortedException ex) {
                    // Records the abort and stops every worker thread so no other task goes on.
                    throwable = ex;
                    try {
                        workers.shutdownNow();
                        workers.awaitTermination(10, TimeUnit.SECONDS);
                    }
                    catch (Exception e) {
                    }
                    throw ex;
                }
                // IOExceptions are retried on a fresh connection without limit. RemoteFSExceptions
                // raise attempt from 1 to 2 to 3, so the third one in a row is stored and thrown.
                int attempt = 1;
                while (true) {
                    try {
                        return work.call(work.object, conn.remoteFS);
                    }
                    catch (IOException | RemoteFSException ex) {
                        // After a shutdown, a failure ends the task as an abort instead of being
                        // retried.
                        if (workers.isShutdown()) {
                            throw new OperationAbortedException();
                        }
                        MileNix.logger.warning("Caught " + ex + " on connection " + conn + " while processing " + work);
                        if (ex instanceof RemoteFSException) {
                            if (attempt > 2) {
                                System.out.println("Giving up due to multiple RemoteFSExceptions:");
                                ex.printStackTrace(System.err);
                                throwable = ex;
                                throw ex;
                            }
                            attempt++;

                        }
                        MileNix.logger.warning("Retrying");
                        try {
                            // Invalidating destroys the connection without passivateObject, so it
                            // stays in activeConnections; zeroing its count keeps it out of
                            // getBytesInTransfer's sum.
                            conn.bytesInTransfer = 0;
                            pool.invalidateObject(conn);
                        }
                        catch (Exception e) {
                            // Ignore
                        }
                        // Cleared first so that, if the new borrow throws, finally does not return
                        // the invalidated connection.
                        conn = null;
                        conn = pool.borrowObject();
                    }
                    catch (Throwable t) {
                        throwable = t;
                        throw t;
                    }
                }
            }
            finally {
                if (conn != null) {
                    // Returning passivates the connection and so removes it from
                    // activeConnections.
                    pool.returnObject(conn);
                }
            }
        }
    }

    @Override
    public void close() {
        shutdown();
    }
}
