/*
 * Wraps one lazily created RemoteFS that callers reach only through a dynamic proxy, whose handler
 * serializes calls, reconnects and retries once on IOException, and schedules disk-space events.
 * createInstance builds the bean and hands out the proxy. Every interface call then passes through
 * RemoteFSHandler.invoke, which finds the bean's own method to read its annotations, takes a lock
 * unless the method is Concurrent, and on a recoverable IOException disconnects, reconnects and
 * invokes again. The bean records server, user, password, current directory and monitor so that
 * reconnect can rebuild an equal connection. The pending event future and the listener list are
 * static and shared by all beans.
 */
package net.milenix.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.milenix.remotefs.annotations.AffectsDiskSpace;
import net.milenix.remotefs.annotations.Concurrent;
import net.milenix.remotefs.annotations.RecoverFromIOException;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.TransferProtocol;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Stopwatch;

/**
 * Implementation of {@link RemoteFSDelegate} with auto-reconnect functionality on IOExceptions. In addition,
 * it provides a (experimental) facility to track the remote disk space events, by firing DiskSpaceEvents.
 * <p>
 * The ability to auto-reconnect is implemented via a java dynamic proxy {@link RemoteFSHandler},
 * which catches IOExceptions (also when wrapped as a cause) from called methods, tries to reconnect to the
 * server, and then retries the original method call. InterruptedIOExceptions are not retried.
 * The methods that can be retried are marked with the RecoverFromIOException annotation.
 * Methods annotated with Concurrent are invoked outside the synchronization that takes place otherwise,
 * for instance abortConnect.
 * <p>
 * The "track disk space" functionality schedules a DiskSpaceEvent, with this instance as its source, when
 * an operation marked with AffectsDiskSpace is called. The event fires after 5 seconds; a pending event
 * is cancelled whenever a new such operation is called. An ui-element, for instance, can then listen for such
 * events and update itself accordingly.
 * <p>
 * Note: the wrapped RemoteFS is created lazily from the transfer protocol, and is discarded when
 * the transfer protocol is changed.
 * <p>
 * All methods in RemoteFSDelegate are synchronized (except those annotated with Concurrent).
 */
public class RemoteFSBean implements RemoteFSDelegate {

    /**
     * the wrapped RemoteFS. it is constructed or re-constructed lazily at need
     */
    private RemoteFS remoteFS = null;

    /**
     * a setting that's preserved in this object when no remoteFS is available
     */
    private TransferProtocol transferProtocol = TransferProtocol.commons_ftp;

    /**
     * to be used to restore current dir after a reconnect
     */
    private String currentDirectory = "";

    /**
     * following variables are used for reconnect
     */
    private String server, user, password;

    /**
     * if true, we should attempt to track the amount of disk space used/free
     */
    private boolean trackDiskSpaceUsage;

    /**
     * the future that gets called to signal a change in a free disk space
     */
    private static ScheduledFuture watcherFuture;

    /**
     * @return if this is to be calculated
     */
    @Override
    public boolean isTrackDiskSpaceUsage() {
        return trackDiskSpaceUsage;
    }

    /**
     * turns on/off the checking of disk space
     *
     * @param trackDiskSpaceUsage
     */
    @Override
    public void setTrackDiskSpaceUsage(boolean trackDiskSpaceUsage) {
        // RemoteFSHandler reads this on every call; turning it off stops new scheduling but leaves
        // an already pending event to fire.
        this.trackDiskSpaceUsage = trackDiskSpaceUsage;
    }

    /**
     * keeps track of the diskSpaceListeners
     */
    private static final transient List<DiskSpaceListener> diskSpaceListeners =
            new ArrayList<>();

    /**
     * @return the servername used by the RemoteFS
     */
    String getServer() {
        // Package-private accessor used by DiskSpaceEvent.getServerName; it stays null until
        // connect has been called.
        return server;
    }

    /**
     * Schedules a DiskSpaceEvent to be fired after 5 seconds, cancelling any pending one, so that many
     * consecutive calls in a short time period result in a single event.
     *
     * @param bean to get the DiskSpaceEvent
     */
    private static synchronized void diskSpaceAffected(RemoteFSBean bean) {
        // cancel(false) lets an event already being delivered finish and drops only one not yet
        // started. Example: three uploads finishing at seconds 0, 1 and 2 produce one event at
        // second 7.
        if (watcherFuture != null) {
            watcherFuture.cancel(false);
        }

        // The future is static and shared, so the event names the bean of the most recent such
        // call even when several beans are active.
        watcherFuture = MileNixUtilities.schedule(() -> fireDiskSpaceAffected(new DiskSpaceEvent(bean)), 5, TimeUnit.SECONDS);
    }

    /**
     * a file filter to filter out . and .. (used in general contexts while reading remote directories to avoid infinite loops)
     */
    public static RemoteFileFilter noDotDotDotFileFilter = rf -> {
        String name = rf.getName();
        // Rejects only the two names . and ..; every other entry passes.
        return !name.equals(".") && ! name.equals("..");
    };

    /**
     * True if we are in the process of aborting a connection
     */
    private volatile boolean aborted;

    /**
     * RemoteFSProgressMonitor to be notified about progress
     */
    private RemoteFSProgressMonitor monitor;


    /**
     * Private, so callers can obtain only the proxied instance from createInstance; an unwrapped
     * bean would skip locking, recovery and event scheduling.
     */
    private RemoteFSBean() {
    }

    public static RemoteFSDelegate createInstance() {
        RemoteFSBean target = new RemoteFSBean();

        // getInterfaces returns the interface this class declares, RemoteFSDelegate, so the proxy
        // implements that interface and its RemoteFS parent and must be used through that type,
        // not RemoteFSBean.
        return (RemoteFSDelegate) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                target.getClass().getInterfaces(),
                new RemoteFSHandler(target));
    }

    public TransferProtocol getTransferProtocol() {
        return transferProtocol;
    }

    @Override
    public void setTransferProtocol(TransferProtocol transferProtocol) {
        // Only a real change drops the instance; setting the same protocol again keeps the
        // existing connection and its settings.
        if (transferProtocol != this.transferProtocol) remoteFS = null; //going to be lazily constructed when needed
        this.transferProtocol = transferProtocol;
    }

    private RemoteFS getRemoteFS() {
        // Every delegating method goes through here, so the first call of any kind creates the
        // adapter; the factory throws IllegalArgumentException for an unsupported protocol.
        if (remoteFS == null) remoteFS = RemoteFSFactory.getRemoteFS(transferProtocol);
        return remoteFS;
    }

    /**
     * Runs on the bean itself, so the inner connect and disconnect calls bypass the proxy and get
     * no reconnect of their own, while the outer call holds the handler's lock throughout.
     */
    @Override
    public void testConnection(String server, String user, String password) throws IOException, RemoteFSException {
        connect(server, user, password);
        // Each check turns a failure that threw no exception into a RemoteFSException.
        if (!isConnected()) throw new RemoteFSException("Not connected to server");
        disconnect();
        if (isConnected()) throw new RemoteFSException("Still connected to server");
    }


    @Override
    public void setPort(int port) throws RemoteFSException {
        // These settings go to the current instance; reconnect copies them forward, but switching
        // to a new protocol discards them along with the instance.
        getRemoteFS().setPort(port);
    }

    @Override
    public int getPort() throws RemoteFSException {
        return getRemoteFS().getPort();
    }

    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        getRemoteFS().setForceUTF8(force);
    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return getRemoteFS().isForceUTF8();
    }

    @Override
    public void setPassiveMode(boolean mode) throws RemoteFSException {
        getRemoteFS().setPassiveMode(mode);
    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return getRemoteFS().isPassiveMode();
    }

    @Override
    @RecoverFromIOException
    public String getDirectory() throws IOException, RemoteFSException {
        return getRemoteFS().getDirectory();
    }

    @Override
    @RecoverFromIOException
    public void setDirectory(String directory) throws IOException, RemoteFSException {
        // Empty input returns before touching the server, leaving the stored path unchanged.
        if (directory.length() == 0) return; //nothing to change for an empty path
        getRemoteFS().setDirectory(directory);
        // Absolute paths replace the stored path and relative ones are joined to it with
        // IO.combinePaths. The server call comes first, so a failed change leaves the stored path
        // as it was.
        if (directory.startsWith("/")) currentDirectory = directory;
        else currentDirectory = IO.combinePaths(currentDirectory, directory);
    }

    @Override
    @RecoverFromIOException
    public void toParentDirectory() throws RemoteFSException, IOException {
        getRemoteFS().toParentDirectory();
        // Cuts at the last slash: /a/b becomes /a, /a becomes / because its slash sits at index 0,
        // and a relative a becomes empty.
        int lastSlashIndex = currentDirectory.lastIndexOf('/');
        if (lastSlashIndex == -1) currentDirectory = "";
        else currentDirectory = currentDirectory.substring(0, Math.max(lastSlashIndex, 1));
    }

    @Override
    @RecoverFromIOException
    @AffectsDiskSpace
    public void createDirectory(String name) throws IOException, RemoteFSException {
        getRemoteFS().createDirectory(name);
    }

    @Override
    @RecoverFromIOException
    @AffectsDiskSpace
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        getRemoteFS().removeDirectory(name);
    }

    @Override
    @RecoverFromIOException
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        try {
            // Cleared before connecting so that an earlier abort cannot affect this attempt.
            aborted = false;
            this.server = server;
            this.user = user;
            this.password = password;
            // Credentials are kept for reconnect, and the stored path is reset because it belonged
            // to the previous session.
            currentDirectory = "";
            getRemoteFS().connect(server, user, password);
        } catch (IOException ex) {
            // An IOException after abortConnect becomes InterruptedIOException, which the handler
            // never retries despite the recovery annotation.
            if (aborted) throw new InterruptedIOException("Aborted");
            else throw ex;
        }
    }

    @Override
    @Concurrent
    public void abortConnect() throws RemoteFSException, IOException {
        // Marked Concurrent, so it runs without the handler's lock while connect may still hold
        // it.
        aborted = true;
        getRemoteFS().abortConnect();
    }

    @Override
    public void reconnect() throws RemoteFSException, IOException {
        // getRemoteFS creates the old instance here if none existed; its settings are read so that
        // the fresh one starts the same way.
        RemoteFS old = getRemoteFS();
        // Clearing the field makes getRemoteFS build a new adapter for the same protocol, since
        // each instance stands for one connection.
        remoteFS = null;
        remoteFS = getRemoteFS();
        // Settings and the monitor are applied before connect, and then the stored credentials are
        // reused.
        remoteFS.setForceUTF8(old.isForceUTF8());
        remoteFS.setPassiveMode(old.isPassiveMode());
        remoteFS.setPort(old.getPort());
        if (monitor != null) remoteFS.setProgressMonitor(monitor);
        remoteFS.connect(server, user, password);
        // An empty stored path means no directory was set, so the starting directory after login
        // is kept.
        if (!"".equals(currentDirectory)) remoteFS.setDirectory(currentDirectory);
    }

    @Override
    @Concurrent
    public void disconnect() throws IOException, RemoteFSException {
        // Concurrent like isConnected and abortConnect, so it does not wait for a running call to
        // finish.
        getRemoteFS().disconnect();
    }

    @Override
    @Concurrent
    public boolean isConnected() throws RemoteFSException {
        return getRemoteFS().isConnected();
    }

    @Override
    @RecoverFromIOException
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return getRemoteFS().getFiles();
    }

    @Override
    @RecoverFromIOException
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        // A non-empty dir gets a trailing slash through IO.combinePaths; an empty one is passed
        // unchanged.
        if (dir.length() > 0) return getRemoteFS().getFiles(IO.combinePaths(dir, "/"));
        else return getRemoteFS().getFiles(dir);
    }

    @Override
    @RecoverFromIOException
    public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException {
        // A direct call on the bean, so the listing runs inside this call's lock and recovery
        // rather than in a second round through the proxy.
        return getFiles("", filter);
    }

    @Override
    @RecoverFromIOException
    public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException {
        // Lists first, then keeps the entries the filter accepts in listing order; the filter is
        // consulted once per entry.
        return Arrays.asList(getFiles(dir)).stream().filter(rf -> filter.accept(rf)).toArray(RemoteFile[]::new);
    }

    @Override
    @AffectsDiskSpace
    public void putFile(File file) throws IOException, RemoteFSException {
        // Uploads carry no recovery annotation, so an IOException during the transfer reaches the
        // caller without reconnect or retry.
        getRemoteFS().putFile(file);
    }

    @Override
    @AffectsDiskSpace
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        try {
            getRemoteFS().putFile(file, path);
        } catch (RemoteFSException ex) {
            // Only RemoteFSException is wrapped with the file name and target path; IOException
            // passes through unchanged.
            throw new RemoteFSException("Error uploading " + file.getName() + " to " + path + ":", ex);
        }
    }

    @Override
    @AffectsDiskSpace
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        getRemoteFS().put(in, path);
    }

    @Override
    @RecoverFromIOException
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        getRemoteFS().get(path, out);
    }

    @Override
    @RecoverFromIOException
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        getRemoteFS().getUnmonitored(path, out);
    }

    @Override
    @RecoverFromIOException
    @AffectsDiskSpace
    public void removeFile(String filename) throws IOException, RemoteFSException {
        getRemoteFS().removeFile(filename);
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        // Also stored, so reconnect can attach the monitor to the replacement adapter.
        getRemoteFS().setProgressMonitor(monitor);
        this.monitor = monitor;

    }

    @Override
    @RecoverFromIOException
    public void rename(String from, String to) throws IOException, RemoteFSException {
        getRemoteFS().rename(from, to);
    }

    @Override
    @RecoverFromIOException
    public boolean exists(String path) throws IOException, RemoteFSException {
        return getRemoteFS().exists(path);
    }

    @Override
    @RecoverFromIOException
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        return getRemoteFS().existsDirectory(path);
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        getRemoteFS().noop();
    }

    /**
     * Proxy invocation handler with one instance per bean; its own monitor is the lock that
     * serializes non-Concurrent calls.
     */
    static class RemoteFSHandler implements InvocationHandler {

        RemoteFSBean bean;
        /**
         * Restarted after each disk-space-affecting call while tracking is on.
         */
        Stopwatch stopwatch = new Stopwatch("Time between calls");

        public RemoteFSHandler(RemoteFSBean bean) {
            this.bean = bean;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The proxy passes the interface's Method, which lacks the annotations placed on the
            // bean's implementation, so the public method with the same signature on RemoteFSBean
            // is looked up instead.
            method = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
            boolean autoRecover = method.isAnnotationPresent(RecoverFromIOException.class);
            boolean affectsDiskSpace = method.isAnnotationPresent(AffectsDiskSpace.class);
            // A pending event is cancelled before the call starts so that it cannot fire during
            // the operation; the finally block schedules a new one.
            if (bean.trackDiskSpaceUsage && affectsDiskSpace && RemoteFSBean.watcherFuture != null)
                RemoteFSBean.watcherFuture.cancel(false);
            try {
                // Logs each call and its arguments at FINER, skipping hashCode.
                if (MileNix.logger.isLoggable(Level.FINER)&& ! method.getName().equals("hashCode")) {
                    System.out.print("RemoteFSHandler: " + method.getName() + " ");
                    if (args != null) {
                        boolean first = true;
                        // the third argument of connect/testConnection is the password
                        boolean hidePassword = method.getName().equals("connect") || method.getName().equals("testConnection");
                        int index = 0;
                        for (Object arg : args) {
                            // Masks only index 2, the password position, for both connect and
                            // testConnection.
                            System.out.print((first ? "" : ", ") + (hidePassword && index == 2 ? "****" : arg));
                            first = false;
                            index++;
                        }
                    }
                    System.out.println("");
                }

                // Concurrent methods skip the lock so they can run while another call holds it,
                // such as abortConnect during connect.
                if (method.isAnnotationPresent(Concurrent.class))
                    return method.invoke(bean, args);

                synchronized (this) {
                    return method.invoke(bean, args);
                }
            } catch (InvocationTargetException e) {
                // Reflection wraps the bean's exception; the cause chain is searched so that an
                // IOException wrapped inside another exception also counts as recoverable.
                Throwable cause = getEmbeddedIOException(e.getTargetException());
                // Rethrows the bean's own exception unchanged when the method is not recoverable,
                // when no IOException is in the chain, or when it is an InterruptedIOException as
                // produced by an abort.
                if (!autoRecover || !(cause instanceof IOException) || (cause instanceof InterruptedIOException))
                    throw e.getTargetException();

                log("Caught " + cause + " when calling " + method.getName() + ". Reconnecting");
                synchronized (this) {
                try {
                    // Recovery calls the bean directly, not the proxy; disconnect failures are
                    // ignored because reconnect builds a new adapter anyway.
                    if (bean.isConnected())
                        try {
                            bean.disconnect();
                        } catch (IOException ignored) {
                        } // failure is ok here

                    bean.reconnect();
                    // Exactly one retry: a failure of this second call is not caught by the
                    // recovery path again.
                    return method.invoke(bean, args);
                } catch (IOException | RemoteFSException ex) {
                    // Errors from isConnected or reconnect are rethrown as they are; for the
                    // retried call, the bean's exception is unwrapped from
                    // InvocationTargetException.
                    throw ex;
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // Reflection access or argument errors become an unchecked RuntimeException that
                // keeps only the message.
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
            } finally {
                // Runs even after a failed call, so a failed upload still schedules a disk-space
                // event.
                if (bean.trackDiskSpaceUsage && affectsDiskSpace) {
                    diskSpaceAffected(bean);
                    stopwatch.reset();
                    stopwatch.start();
                }
            }
        }

        /**
         * Walks down the cause chain to find an IOException; returns the original exception if there is none.
         */
        private Throwable getEmbeddedIOException(Throwable ex) {
            // The do-while tests the given exception before its causes. Example: a
            // RemoteFSException wrapping a SocketException returns the SocketException, while a
            // chain with no IOException returns the original, which invoke then rethrows.
            Throwable original = ex;
            do {
                if (ex instanceof IOException) return ex;
            }
            while ((ex = ex.getCause()) != null);
            return original;
        }

        void log(String s) {
            // Prints to standard output, unlike debug, which goes to the Debug log.
            System.out.println("RemoteFSHandler: " + s);
        }

        void debug(String s) {
            Debug.log("RemoteFSHandler: " + s);
        }
    }

    /**
     * adds a DiskSpaceListener to the list
     *
     * @param listener to be added
     */
    public static void addDiskSpaceListener(DiskSpaceListener listener) {
        // The listener list is static and shared by every bean, and it is locked for adding,
        // removing and firing.
        synchronized (diskSpaceListeners) {
            diskSpaceListeners.add(listener);
        }
    }

    /**
     * removes a DiskSpaceListener from the list
     *
     * @param listener to be removed
     */
    public static void removeDiskSpaceListener(DiskSpaceListener listener) {
        synchronized (diskSpaceListeners) {
            diskSpaceListeners.remove(listener);
        }
    }

    /**
     * Fires the DiskSpaceEvent
     *
     * @param e the event
     */
    public static void fireDiskSpaceAffected(DiskSpaceEvent e) {
        synchronized (diskSpaceListeners) {
            // Called from the task that diskSpaceAffected schedules; listeners are notified in
            // registration order while the list lock is held.
            for (DiskSpaceListener listener : diskSpaceListeners)
                listener.diskSpaceAffected(e);
        }
    }
}
