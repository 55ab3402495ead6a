/*
 * Downloads a fixed set of remote files into a local folder using several threads at once. Worker
 * 0 reuses the already connected channel of the UploadBean, while each other worker opens its own
 * connection with the bean's settings; all of them poll the one shared queue until it is empty.
 * Each worker reports its running byte count for the current file, and progress events combine
 * these counts with the bean's processedBytes total. downloadFiles starts every worker, joins them
 * all, and then rethrows the first recorded error.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

public class DownloadWorkers {

	UploadBean uploadBean;
	final Worker[] workers;
	final Queue<RemoteFile> downloadQueue;
	final String remotePath;
	ByteProgressEvent progressEvent;
	/** Destination for downloaded files */
	File destDir;
	
	public DownloadWorkers(UploadBean uploadBean, ByteProgressEvent progressEvent, Set<RemoteFile> remoteFiles, String remotePath, int maxTransfers, File destDir) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		// The queue copies the set, so files are taken in the set's iteration order and each is
		// polled by exactly one worker.
		downloadQueue = new LinkedBlockingQueue<RemoteFile>(remoteFiles);
		this.remotePath = remotePath;
		this.destDir = destDir;
		workers = new Worker[maxTransfers];
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}

	void downloadFiles() throws RemoteFSException, IOException, OperationAbortedException, InterruptedException {
		// mkdirs also creates missing parent folders. Subfolders are created per file with mkdirs in
		// the worker.
		destDir.mkdirs();
		for (int i = 1; i < workers.length; i++) {
			workers[i] = new Worker(i);
		}
		for (int i = 0; i < workers.length; i++) {
			workers[i].start();
		}
		for (int i = 0; i < workers.length; i++) {
			workers[i].join();
		}

		Throwable t = null;
		// An error from any worker is rethrown, even when other workers succeeded. A helper that
		// could not connect took no file, so its error is left out.
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].throwable != null && workers[i].connected) {
				t = workers[i].throwable;
				break;
			}
		}
		if (t != null) {
			if (t instanceof OperationAbortedException) {
				throw (OperationAbortedException)t;
			}
			if (t instanceof InterruptedException) {
				throw (InterruptedException)t;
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
			// Any other Throwable, such as an Error, is only printed and not rethrown.
			t.printStackTrace(System.err);
		}
	}

    void fireFileProcessingProgress() {
        progressEvent.processed = uploadBean.processedBytes + 
        	getBytesInProgress();
        uploadBean.fireFileProcessingProgress(progressEvent);
	}

    private long getBytesInProgress() {
	    long totalBytesInProgress = 0;
        for (int i = 0; i < workers.length; i++) {
            if (workers[i].isAlive()) {
                totalBytesInProgress +=
                	workers[i].currentFileByteProgress;
            }
        }
	    return totalBytesInProgress;
    }
    
	private class Worker extends Thread implements RemoteFSProgressMonitor {

		RemoteFSDelegate channel;
		boolean disconnectOnDone = true;
		boolean connected;
		Throwable throwable; // Caught exceptions are picked up by downloadFiles of the outer class
		long currentFileByteProgress;
		String currentPath = "";

		public Worker(int i) {
			super("Download worker " + (i+1));
			setDaemon(true);
		}

		public Worker(RemoteFSDelegate connectedDelegate) {
			super("Main download worker");
			channel = connectedDelegate;
			disconnectOnDone = false;
			// The shared channel now reports its transfer progress to this worker.
			connectedDelegate.setProgressMonitor(this);
			setDaemon(true);
		}

		/** {@inheritDoc} */
		public void run() {
			try {
				if (channel == null) {
					prepareConnection();
				}
				connected = true;
				downloadFiles();
			} catch (Throwable t) {
                throwable = t; // Is picked up by the main thread
			} 
			// Worker 0's channel belongs to the UploadBean and is left open; helpers close the
			// connection they made themselves.
			if (disconnectOnDone) {
				try {
					channel.disconnect();
				} catch (Exception ex) {
                    // Ignore problems here since we are done anyway
                    ex.printStackTrace();
				}
			}
		}

		public void bytesTransferred(long bytes) {
			// The value replaces the counter rather than adding to it, so it is taken as the total
			// so far for the current file.
			currentFileByteProgress = bytes;
            fireFileProcessingProgress();
		}

		private File resolveInDestDir(String relPath) throws IOException {
			File f = new File(destDir, relPath);
			String base = destDir.getCanonicalPath();
			String target = f.getCanonicalPath();
			// Appending the separator keeps a sibling such as /dest2 from passing the prefix test
			// for /dest.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			// Example: with destDir /dest, relPath "../x.jpg" resolves canonically to /x.jpg,
			// which neither equals /dest nor starts with /dest/, so it is rejected.
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new IOException("Path outside destination folder: " + relPath);
			}
			return f;
		}

		private String getParentPath(RemoteFile rf) {
		    String fullPath = rf.getFullPath();
		    int slashIndex = fullPath.lastIndexOf('/');
		    // For "a/b/c.jpg" the last slash is at index 3, giving "a/b/"; a path with no slash
		    // gives "", which matches the initial currentPath, so files at the top level need no
		    // folder creation.
		    return 
		    	slashIndex != -1
		    	? fullPath.substring(0, slashIndex+1)
		    	: "";
		}
		
		private void downloadFiles() throws RemoteFSException, 
				IOException, OperationAbortedException {
		    
		    File curDir = destDir;
		    
			RemoteFile rf;
			while ((rf = downloadQueue.poll()) != null) {
			    String path = rf.getFullPath();
			    String parentPath = getParentPath(rf);
			    // Folders are resolved and created only when a file's parent differs from the
			    // previous file's, so runs of files in one folder skip the extra mkdirs.
			    if (!currentPath.equals(parentPath)) {
			    	curDir = resolveInDestDir(parentPath);
			    	curDir.mkdirs();
			        currentPath = parentPath;
			    } 
                File f = resolveInDestDir(path);
			    progressEvent.update(
			    	f.getParentFile().getName(), 
			    	f.getName(), 
			    	uploadBean.processedBytes + 
			    		getBytesInProgress());
			    uploadBean.fireFileProcessingStarted(progressEvent);
			    // A listener may mark the event aborted when told a file is starting; checking
			    // here stops before the local file is opened.
			    if (progressEvent.isAborted()) {
			    	throw new OperationAbortedException();
			    }
			    BufferedOutputStream os = 
			    	new BufferedOutputStream(new FileOutputStream(f)); 
			    boolean done = false;
			    try {
			    	channel.get(IO.combinePaths(remotePath, path), os);
			    	done = true;
			    } finally {
			    	os.close();
			    	// A failed transfer leaves no partial local file behind; the exception still
			    	// propagates after this cleanup.
			    	if (!done) {
			    		f.delete();
			    	}
			    }
			    // The finished file's bytes move from this worker's counter into the shared
			    // processedBytes total, which is updated under the outer object's lock because
			    // several workers add to it.
			    currentFileByteProgress = 0;
			    synchronized (DownloadWorkers.this) {
			    	uploadBean.processedBytes += rf.size();
			    }
			    uploadBean.fireFileProcessingFinished(progressEvent);
			    if (progressEvent.isAborted()) {
			    	throw new OperationAbortedException();
			    }
			}
		}
		
		/**
		 * Prepare the remote connection. This is only used for helper threads
		 * that are not used from the main thread.
		 */
		private void prepareConnection() throws RemoteFSException, IOException {
			channel = RemoteFSBean.createInstance();
			channel.setProgressMonitor(this);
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
			channel.connect(ub.getFtpServer(), ub
					.getFtpUser(), ub.getFtpPassword());
		}
	}
}
