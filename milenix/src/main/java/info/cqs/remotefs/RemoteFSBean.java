package info.cqs.remotefs;

import info.cqs.remotefs.annotations.AffectsDiskSpace;
import info.cqs.remotefs.annotations.RecoverFromIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFileFilter;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.TransferProtocol;
import se.dradedex.util.IO;
import se.dradedex.util.Stopwatch;

/**
 * The RemoteFSBean is a bean implementation of the RemoteFS that handles lost
 * connections (on IO errors) and calls a callback that can be used to check
 * disk space on the remote server.
 *
 * Through the bean a compromise to meet the different implementations has been
 * made. Most of the calls returns an error if the connection is down, some of
 * these are now recovered automatically if some exceptions are thrown.
 *
 *
 */
public class RemoteFSBean implements RemoteFSDelegate {

	private RemoteFS remoteFS = null;
	private TransferProtocol protocol = TransferProtocol.ftp;
	private String currentDirectory = "";
	private String server;
	private String user;
	private String password;
	private final transient List<DiskSpaceListener> diskSpaceListeners =	new ArrayList<DiskSpaceListener>();
	public static RemoteFileFilter noDotDotDotFileFilter = new RemoteFileFilter() {
		public boolean accept(net.milenix.remotefs.RemoteFile rf) {
			String name = rf.getName();
			return !(name.equals(".") || name.equals(".."));
		}
	};
	private DiskSpaceWatcher diskSpaceWatcher;

	private RemoteFSBean() {
	}

	/**
	 * Callers get a proxy, so the annotations drive reconnects and disk space events. Calls made
	 * on the bean directly skip both. The proxy exposes only the bean's interfaces, that is
	 * RemoteFSDelegate.
	 */
	public static RemoteFSDelegate createInstance() {
		RemoteFSBean target = new RemoteFSBean();
		return (RemoteFSDelegate) Proxy.newProxyInstance(
				target.getClass().getClassLoader(),
				target.getClass().getInterfaces(),
				new RemoteFSHandler(target)
				);
	}

	public TransferProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(TransferProtocol protocol) {
		// Dropping the adapter makes the next call create one for the new protocol. Settings such
		// as port or passive mode made on the old adapter are lost.
		if (protocol != this.protocol) { // Activate new protocol if different
			remoteFS = null;
		}
		this.protocol = protocol;
	}

	private RemoteFS getRemoteFS() {
		if (remoteFS == null) {
			remoteFS = RemoteFSFactory.getRemoteFS(protocol);
		}
		return remoteFS;
	}

	public void testConnection(String server, String user, String password)
			throws IOException, RemoteFSException {
		connect(server, user, password);
		if (!isConnected()) {
			throw new RemoteFSException("Not connected to server");
		}
		disconnect();
		if (isConnected()) {
			throw new RemoteFSException("Still connected to server");
		}
	}

	public void setPort(int port) throws RemoteFSException {
		getRemoteFS().setPort(port);
	}

	public int getPort() throws RemoteFSException {
		return getRemoteFS().getPort();
	}

	public void setForceUTF8(boolean force) throws RemoteFSException {
		getRemoteFS().setForceUTF8(force);
	}

	public boolean isForceUTF8() throws RemoteFSException {
		return getRemoteFS().isForceUTF8();
	}

	public void setPassiveMode(boolean mode) throws RemoteFSException {
		getRemoteFS().setPassiveMode(mode);
	}

	public boolean isPassiveMode() throws RemoteFSException {
		return getRemoteFS().isPassiveMode();
	}

	@RecoverFromIOException
	public String getDirectory() throws IOException, RemoteFSException {
		return getRemoteFS().getDirectory();
	}

	@RecoverFromIOException
	public void setDirectory(String directory) throws IOException, RemoteFSException {
		// An empty directory is a no-op and leaves currentDirectory as it is.
		if (directory.length() == 0) {
			return;
		}
		// The remote change runs first, so a failed change leaves currentDirectory untouched.
		getRemoteFS().setDirectory(directory);
		// currentDirectory is tracked only so that reconnect can return to it.
		if (directory.startsWith("/")) {
			currentDirectory = directory;
		} else {
			currentDirectory = IO.combinePaths(currentDirectory, directory);
		}
	}

	@RecoverFromIOException
	public void toParentDirectory() throws RemoteFSException, IOException {
		getRemoteFS().toParentDirectory();
		// For example "a/b" becomes "a", and "/a" becomes "/" because the slash sits at index 0.
		int lastSlashIndex = currentDirectory.lastIndexOf('/');
		if (lastSlashIndex == -1) {
			currentDirectory = "";
		} else {
			currentDirectory = currentDirectory.substring(0, Math.max(lastSlashIndex, 1));
		}
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void createDirectory(String directory) throws IOException, RemoteFSException {
		getRemoteFS().createDirectory(directory);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void removeDirectory(String directory) throws IOException, RemoteFSException {
		getRemoteFS().removeDirectory(directory);
	}

	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		getRemoteFS().connect(server, user, password);
		// Credentials are stored only after connect succeeds; reconnect reuses them.
		this.server = server;
		this.user = user;
		this.password = password;
		currentDirectory = "";
	}

	public void abortConnect() throws RemoteFSException, IOException {
		getRemoteFS().abortConnect();
	}

	public void reconnect() throws RemoteFSException, IOException {
		// This uses the credentials from the last successful connect, which are null if connect
		// was never called.
		getRemoteFS().connect(server, user, password);
		if (!"".equals(currentDirectory)) {
			getRemoteFS().setDirectory(currentDirectory);
		}
	}

	public void disconnect() throws IOException, RemoteFSException {
		getRemoteFS().disconnect();
		// The next call creates a fresh adapter, so settings made before disconnect do not carry
		// over.
		remoteFS = null;
	}

	public boolean isConnected() throws RemoteFSException {
		return getRemoteFS().isConnected();
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getRemoteFS().getFiles();
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		return getRemoteFS().getFiles(dir);
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException {
		// An empty directory means the current directory.
		return getFiles("", filter);
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException {
		RemoteFile[] allFiles = getFiles(dir);
		LinkedList list = new LinkedList();
		for (int i = 0; i < allFiles.length; i++) {
			final RemoteFile file = allFiles[i];
			// The filter takes the net.milenix remote file type; it gets one with this file's values.
			if (filter.accept(new net.milenix.remotefs.RemoteFile() {
				{
					name = file.getName();
					creationDate = file.getCreationDate();
					modificationDate = file.getModificationDate();
					size = file.size();
				}
				public boolean isFile() {
					return file.isFile();
				}
				public boolean isDirectory() {
					return file.isDirectory();
				}
				public boolean isLink() {
					return file.isLink();
				}
				public String getFullPath() {
					return file.getFullPath();
				}
			})) {
				list.addLast(allFiles[i]);
			}
		}
		return (RemoteFile[]) list.toArray(new RemoteFile[list.size()]);
	}


	@RecoverFromIOException
	@AffectsDiskSpace
	public void putFile(File file) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file, path);
	}

	/**
	 * This is not retried on IO errors, because a retry would read the stream from where the
	 * failed attempt stopped.
	 */
	@AffectsDiskSpace
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		getRemoteFS().put(in, path);
	}

	@RecoverFromIOException
	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		getRemoteFS().get(path, out);
	}

	@RecoverFromIOException
	public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		getRemoteFS().getUnmonitored(path, out);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void removeFile(String filename) throws IOException, RemoteFSException {
		getRemoteFS().removeFile(filename);
	}

	public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
		getRemoteFS().setProgressMonitor(monitor);
	}

	@RecoverFromIOException
	public void rename(String fromFilename, String toFilename) throws IOException, RemoteFSException {
		getRemoteFS().rename(fromFilename, toFilename);
	}

	@RecoverFromIOException
	public boolean exists(String path) throws IOException, RemoteFSException {
		return getRemoteFS().exists(path);
	}

	@RecoverFromIOException
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		return getRemoteFS().existsDirectory(path);
	}

	/**
	 * Handles all calls to the implementation through reflection.
	 * 
	 * On IO exceptions (and with the RecoverFromIOException annotation)
	 * the call is reattempted after reconnecting. This does not cover missing
	 * files on the other side though.
	 * 
	 * After calls that affect disk usage on the remote host the
	 * diskSpaceAffected is called to give subscribers to the DiskSpaceListener
	 * bus a chance to react on this change. The call to the diskSpaceAffected
	 * callback is not executed on the same thread as the invocation but in a
	 * worker created in the Handler.
	 */
	static class RemoteFSHandler implements InvocationHandler {
		RemoteFSBean bean;
		Stopwatch stopwatch = new Stopwatch("Time between calls");

		public RemoteFSHandler(RemoteFSBean bean) {
			this.bean = bean;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The annotations sit on the bean's methods, not on the interface's, so the proxy's
			// Method is mapped to the bean's.
			method = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
			boolean autoRecover = method.isAnnotationPresent(RecoverFromIOException.class);
			boolean affectsDiskSpace = method.isAnnotationPresent(AffectsDiskSpace.class);
			Thread watcher = bean.diskSpaceWatcher;
			// Pausing sends the watcher back to waiting, so its 5 second countdown restarts after
			// this change.
			if (affectsDiskSpace && watcher != null) {
				bean.diskSpaceWatcher.pause();
			}
			Stopwatch sw = new Stopwatch();
			sw.start();
			try {
				if (Config.getConfig().isDebugMode()) {
					System.out.print("RemoteFSHandler: " + method.getName() + " ");
					if (args != null) {
						boolean first = true;
						int index = 0;
						for (Object arg : args) {
							// Never print the password argument
							boolean secret = index == 2
									&& (method.getName().equals("connect") || method.getName().equals("testConnection"));
							System.out.print((first ? "" : ", ") + (secret ? "****" : arg));
							first = false;
							index++;
						}
					}
				}
				return method.invoke(bean, args);
			} catch (InvocationTargetException e) {
				// This finds the nearest IOException in the cause chain. If there is none, the
				// thrown exception itself is returned.
				Throwable cause = getEmbeddedIOException(e.getTargetException());
				if (autoRecover && (cause instanceof IOException)) {
					log("Caught " + cause + " when calling " + method.getName() + ". Reconnecting");
					try {
						// The stale connection is aborted before reconnecting. IO errors from the
						// abort are ignored.
						if (bean.isConnected()) {
							try {
								bean.abortConnect();
							} catch (IOException ex) { // Ignore error for close
							}
						}
						bean.reconnect();
						// There is only one retry; a second failure propagates to the caller.
						return method.invoke(bean, args);
					} catch (IOException ex) {
						throw ex;
					} catch (RemoteFSException ex) {
						throw ex;
					} catch (InvocationTargetException ex) {
						throw ex.getTargetException();
					}
				}
				throw e.getTargetException();
			} catch (Exception e) {
				throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
			} finally {
				if (Config.getConfig().isDebugMode()) {
					System.out.println("\t[" + sw + "]");
				}
				// This runs even when the call threw, so a failed change still starts the
				// countdown.
				if (affectsDiskSpace) {
					// A watcher that has fired takes no further countdown, so each burst of changes
					// gets a new thread.
					if (bean.diskSpaceWatcher == null || !bean.diskSpaceWatcher.isAlive()
							|| bean.diskSpaceWatcher.state == DiskSpaceWatcher.State.FIRED) {
						bean.diskSpaceWatcher = new DiskSpaceWatcher(bean);
					}
					bean.diskSpaceWatcher.countdown();
					stopwatch.reset();
					stopwatch.start();
				}
			}
		}

		private Throwable getEmbeddedIOException(Throwable ex) {
			Throwable original = ex;
			do {
				if (ex instanceof IOException) {
					return ex;
				}
			} while ((ex = ex.getCause()) != null);
			return original;
		}

		void log(String s) {
			System.out.println("RemoteFSHandler: " + s);
		}

		void debug(String s) {
			if (Config.getConfig().isDebugMode()) {
				System.out.println("RemoteFSHandler: " + s);
			}
		}
	}

	// Disk space routines
	public void addDiskSpaceListener(DiskSpaceListener listener) {
		synchronized (diskSpaceListeners) {
			diskSpaceListeners.add(listener);
		}
	}

	public void removeDiskSpaceListener(DiskSpaceListener listener) {
		synchronized (diskSpaceListeners) {
			diskSpaceListeners.remove(listener);
		}
	}

	/**
	 * Listeners run while holding the list lock, so add or remove calls from other threads wait
	 * until all listeners return.
	 */
	private void fireDiskSpaceAffected(DiskSpaceEvent e) {
		synchronized (diskSpaceListeners) {
			for (DiskSpaceListener listener : diskSpaceListeners) {
				listener.diskSpaceAffected(e);
			}
		}
	}

	/**
	 * This is a one-shot thread. It waits for countdown(), then for 5 quiet seconds, fires one
	 * event and ends.
	 */
	private static class DiskSpaceWatcher extends Thread {
		private final RemoteFSBean bean;

		static enum State {

			PAUSING, COUNTDOWN, FIRED
		};
		volatile State state = State.PAUSING;
		private boolean requested;

		public DiskSpaceWatcher(RemoteFSBean bean) {
			super("Disk space watcher thread");
			this.bean = bean;
			// The constructor blocks until run() has released the monitor inside wait() in the
			// PAUSING state. The first countdown() notify therefore cannot be lost.
			synchronized (this) {
				this.start();
				try {
					wait();
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

		/*
		 * Can be called after change has been made, the interval before
		 * triggering the disk space check is 5 seconds.
		 */
		public synchronized void countdown() {
			// A countdown() call while a countdown is already running is reported and not applied.
			if (state != State.PAUSING) {
				new IllegalStateException("Not in pause state").printStackTrace(System.err);
			} else {
				requested = true;
				notify();
			}
		}

		/*
		 * Call this before an operation that changes the disk space, this will
		 * pause the internal timer.
		 */
		public synchronized void pause() {
			// An interrupt in either wait sends the loop back to the PAUSING wait, which restarts
			// the countdown.
			if (state != State.FIRED) {
				state = State.PAUSING;
				requested = false;
				this.interrupt();
			}
		}

		@Override
		public void run() {
			synchronized (this) {
				notify(); // Let the start continue

				while (true) {
					try {
						state = State.PAUSING;
						while (!requested) {
							wait();
						}
						state = State.COUNTDOWN;
						// countdown() never notifies in this state, so this wait ends on the
						// timeout.
						wait(5000); // Wait 5 seconds before triggering call
						if (state == State.COUNTDOWN) {
							break;  // Countdown done
						}
					} catch (InterruptedException ex) {
						// Interrupted by pause - restart wait at top
					}
				}
				state = State.FIRED;
			}
			// This runs outside the monitor, so pause() and countdown() are not blocked while the
			// listeners run.
			bean.fireDiskSpaceAffected(
					new DiskSpaceEvent(bean, bean.server, bean.user, bean.password));
		}
	}
}
