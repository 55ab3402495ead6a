package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class DeleteWorkers {

	private UploadBean uploadBean;
	private Worker[] workers;
    private BlockingQueue<RemoteFile> queue = new LinkedBlockingQueue<RemoteFile>();
	/**
	 * End-of-work sentinel, recognised by identity. A worker that takes it puts it back so every
	 * other worker also sees it and stops.
	 */
	private final RemoteFile lastMarker = new RemoteFileImpl("");
	private boolean abort = false;
	/**
	 * Counts file removals in progress, so that a directory is removed only after the removals
	 * already started have finished.
	 */
	private Latch filesInProgress = new Latch();
	/**
	 * Held while taking from the queue and while a directory is being removed.
	 */
	private final Object takeLock = new Object();
	
	DeleteWorkers(
			UploadBean uploadBean,
			int maxTransfers) {
		this.uploadBean = uploadBean;
		workers = new Worker[maxTransfers];
		// Worker 0 reuses the bean's already connected channel and never disconnects it. Helper
		// workers open their own connections.
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}
	
	public void enqueue(RemoteFile file) throws OperationAbortedException {
		if (abort) {
			throw new OperationAbortedException();
		}
		queue.add(file);
	}
	
	private synchronized void fireFileProgressStarted(AlbumBeanEvent e) {
		uploadBean.fireImageProcessingStarted(e);
	}

	private synchronized void fireFileProgressFinished(AlbumBeanEvent e) {
		uploadBean.fireImageProcessingFinished(e);
	}

	
	/**
	 * Helpers start at once and block on the queue until items arrive. Worker 0 is started only in
	 * waitUntilDone.
	 */
	void startDeleting() {
		for (int i = 1; i < workers.length; i++) {
			workers[i] = new Worker(i);
			workers[i].start();
		}
	}
	
	
	void waitUntilDone() throws OperationAbortedException, IOException, RemoteFSException {
		Throwable t = null;
		// Worker 0 runs only if something was queued. Joining it when it never started returns
		// immediately.
		if (!queue.isEmpty()) {
			workers[0].start();
		}
		// Queued even after an abort so that every worker stops and can be joined.
		queue.add(lastMarker);
		for (Worker w : workers) {
			try {
				w.join();
			} catch (InterruptedException ex) {
			}
		}
		
		if (abort) {
			throw new OperationAbortedException();
		}

		// An error from any worker, the main worker included, is rethrown.
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].throwable != null) {
				t = workers[i].throwable;
			}
		}
		if (t != null) {
			t.printStackTrace(System.err);
			if (t instanceof OperationAbortedException) {
				throw (OperationAbortedException)t;
			}
			if (t instanceof IOException) {
			throw (IOException)t;
			}
			if (t instanceof RemoteFSException) {
				throw (RemoteFSException)t;
			}
			if (t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			t.printStackTrace(System.err);
		}
	}

	private class Worker extends Thread {

		RemoteFSDelegate channel;
		boolean disconnectOnDone = true;
		Throwable throwable; // Caught exceptions are picked up by waitUntilDone

		public Worker(int i) {
			super("Delete worker " + (i+1));
			setDaemon(true);
		}

		Worker(RemoteFSDelegate connectedChannel) {
			super("Main delete worker");
			channel = connectedChannel;
			disconnectOnDone = false;
			setDaemon(true);
		}

		public void run() {
			RemoteFile file = null;
			try {
				if (channel == null) {
					prepareConnection();
				}

				while (true) {
					// Make sure no other worker picks up files while a
					// directory is being deleted.
					synchronized (takeLock) {
						file = queue.take();
						if (file.isDirectory()) {
							// Wait until all in progress files are finished
							filesInProgress.awaitZero();
							channel.removeDirectory(file.getFullPath());
							continue;
						}
						filesInProgress.countUp();
					}
					if (file == lastMarker) {
						// Last element; move it back into the queue so that the
						// other workers also will react on this.
						queue.add(lastMarker);
						break;
					}
					if (abort) {
	    		    	throw new OperationAbortedException();
	    		    }
					
					AlbumBeanEvent e = new AlbumBeanEvent(this, file
							.getFullPath(), file.getName(), 0, 1, 0, 1);
					fireFileProgressStarted(e);
					if (e.isAborted()) {
						abort = true;
						throw new OperationAbortedException();
					}
					if (file.isDirectory()) {
						channel.removeDirectory(file.getFullPath());
					} else {
						channel.removeFile(file.getFullPath());
					}
					filesInProgress.countDown();
					file = null;
					fireFileProgressFinished(e);
					if (e.isAborted()) {
						throw new OperationAbortedException();
					}
				}
			} catch (InterruptedException ex) {
				// Interrupted; just leave.
			} catch (Throwable t) {
				if (file != null) {
					// The file goes back on the queue and its count is released, so a pending
					// directory removal is not left waiting on it forever.
					synchronized (queue) {
						// Put the file back into the queue
						queue.add(file);
						filesInProgress.countDown();
					}
				}
				t.printStackTrace(System.err);
				throwable = t; // Is picked up by the main thread
			} finally {
				if (disconnectOnDone) {
					try {
						channel.disconnect();
					} catch (Exception ex) {
						// Ignore any problems to be able to propagate
						// throwable
					}
				}
			}
		}


		/**
		 * Prepare the remote connection. This is only used for helper threads
		 * that are not used from the main thread.
		 */
		private void prepareConnection() throws RemoteFSException, IOException {
			channel = RemoteFSBean.createInstance();
			connect();
		}

		/**
		 * Connect to server
		 */
		private void connect() throws RemoteFSException, IOException {
			UploadBean ub = uploadBean;
			channel.setProtocol(ub.getProtocol());
			channel.setForceUTF8(ub.isFtpForceUTF8());
			channel.setPassiveMode(ub.isPassiveMode());
			channel.setPort(ub.getFtpPort());
			channel.connect(ub.getFtpServer(), ub.getFtpUser(), ub
					.getFtpPassword());
		}

	}
	
}
