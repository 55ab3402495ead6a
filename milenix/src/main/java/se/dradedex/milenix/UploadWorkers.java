package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

/**
 * The upload workers
 */
public class UploadWorkers {
	UploadBean uploadBean;
	Worker[] workers;
	AlbumManifest manifest;
	ByteProgressEvent progressEvent;
	List<UploadBean.FileNode> list;
	String remotePath;
	
	/**
	 * maxTransfers must be at least 1. Worker 0 reuses the bean's already connected delegate and
	 * never disconnects it.
	 */
	public UploadWorkers(UploadBean uploadBean, ByteProgressEvent progressEvent, AlbumManifest manifest, int maxTransfers) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		this.manifest = manifest;
		workers = new Worker[maxTransfers];
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}
	
	void uploadFiles(List<UploadBean.FileNode> list, String remotePath) throws RemoteFSException, IOException, OperationAbortedException, InterruptedException {
		this.list = list;
		this.remotePath = remotePath;
		// Create the other workers, worker 0 already exists
		for (int i = 1; i < workers.length; i++) {
			// Each extra worker opens its own connection when it starts running.
			workers[i] = new Worker(i);
		}
		for (int i = 0; i < workers.length; i++) {
			workers[i].start();
		}
		for (int i = 0; i < workers.length; i++) {
			workers[i].join();
		}
		// Rethrow the last throwable of a worker that failed after connecting
		Throwable t = null;
		// Every worker walks the same list and claims each file it sends. A worker that could not
		// connect claimed none, and worker 0 is always connected, so the files are still sent; a
		// worker that failed later may have claimed a file that no other worker sends.
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].connected && workers[i].throwable != null) {
				t = workers[i].throwable;
			}
		}
		if (t != null) {
			if (t instanceof OperationAbortedException) {
				throw (OperationAbortedException)t;
			} else if (t instanceof InterruptedException) {
				throw (InterruptedException)t;
			} else if (t instanceof IOException) {
				throw (IOException)t;
			} else if (t instanceof RemoteFSException) {
				throw (RemoteFSException)t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			// Throwables of any other kind, such as Errors, are only printed, and the method
			// returns normally.
			t.printStackTrace(System.err);
		}
		
	}

	void fireFileProcessingProgress() {
		// Progress is the bytes of finished files plus the partial bytes of workers still running.
		progressEvent.processed = uploadBean.processedBytes + getBytesInProgress();
		uploadBean.fireFileProcessingProgress(progressEvent);
	}
	
	private long getBytesInProgress() {
		long totalBytesInProgress = 0;
		for (int i = 0; i < workers.length; i++) {
			// Finished workers are left out, because their last file is already counted in
			// processedBytes.
			if (workers[i].isAlive()) {
				totalBytesInProgress += workers[i].currentFileByteProgress;
			}
		}
		return totalBytesInProgress;
	}
	
	private class Worker extends Thread implements RemoteFSProgressMonitor {
		RemoteFSDelegate channel;
		boolean disconnectOnDone = true;
		Throwable throwable;
		boolean connected;
		long currentFileByteProgress;

		public Worker(int i) {
			super("Upload worker " + (i + 1));
			// Daemon threads do not keep the JVM alive.
			setDaemon(true);
		}

		public Worker(RemoteFSDelegate connectedDelegate) {
			super("Main upload worker");
			channel = connectedDelegate;
			// This connection belongs to the bean, so it stays open after the upload.
			disconnectOnDone = false;
			connectedDelegate.setProgressMonitor(this);
			setDaemon(true);
		}
	
		@Override
		public void run() {
			try {
				// channel is null only for workers created with an index.
				if (channel == null) {
					prepareConnection();
				}
				connected = true;
				uploadFiles(list, remotePath);
			} catch (Throwable t) {
				throwable = t;
			}
			// Try to disconnect, but ignore any errors
			if (disconnectOnDone) {
				try {
					channel.disconnect();
				} catch (Exception ex) {
					// Ignore
				}
			}
		}

		public void bytesTransferred(long bytes) {
			// The value replaces the count for the current file instead of adding to it.
			currentFileByteProgress = bytes;
			fireFileProcessingProgress();
		}
		
		private void uploadFiles(List<UploadBean.FileNode> list, String remotePath) throws RemoteFSException, IOException, OperationAbortedException
		{
			// The directory is changed only when there is something to upload; line 455 depends on
			// this.
			if (list.size() > 0) {
				// We set the proper directory to be sure we're in the right place
				channel.setDirectory(remotePath);
			}
			for (UploadBean.FileNode node: list)
			{
				File f = node.getFile();
				String newPath = IO.combinePaths(remotePath, f.getName());
				List<UploadBean.FileNode> children = node.getChildren();
				if (children != null)
				{
					// Directory, process children
					if (!node.isProcessed())
					{
						synchronized (node) {
							if (!node.isProcessed()) {
								try
								{
									channel.createDirectory(f.getName());
								}
								catch (RemoteFSException ex)
								{
									// Directory may already exist
								}
								// Marking the node lets the other workers skip creating this directory
								// again.
								node.setProcessed(true);
							}
						}
					}
					if (children.size() > 0) {
						uploadFiles(children, newPath);
						// This runs only when the recursive call changed directory, which it does
						// only for a non-empty list.
						channel.toParentDirectory();
					}
				}
				else
				{
					// Skip nodes that should not be processed
					if (!node.doProcess())
					{
						continue;
					}
					// Notify listeners
					progressEvent.update(f.getParentFile().getName(), f.getName(), uploadBean.processedBytes + getBytesInProgress());
					uploadBean.fireFileProcessingStarted(progressEvent);
					// Abort requested? Throw an OperationAbortedException to get out of the loops cleanly
					if (progressEvent.isAborted()) 
					{
						throw new OperationAbortedException();
					}
					// Up to 7 attempts are made. After attempt n fails, the worker waits n*n
					// seconds: 1+4+9+16+25+36 = 91 seconds in all before the seventh attempt,
					// whose failure is rethrown.
					int attempt = 1;
					while (true) {
						try {
							// If we have already attempted to put the file, it may have timed out
							// Reconnect to the site, and try again
							if (attempt > 1) {
								// A retry always starts from a fresh connection.
								if (channel.isConnected()) {
									channel.disconnect();
								}
								channel.reconnect();
							}
							
							// The RSS file is processed before upload when account properties exist
							if (f.getName().equals("album.rss") && uploadBean.getAccountProperties() != null)
							{
								// The processed RSS stream is uploaded but not added to the
								// manifest.
								InputStream in = uploadBean.processRSSFile(f);
								try {
									channel.put(in, f.getName());
								} finally {
									in.close();
								}
							}
							else
							{
								channel.putFile(f, f.getName());
								// Add the file to the manifest
								if (manifest != null) {
									// The manifest is shared by all workers, so writes lock the
									// outer instance.
									synchronized (UploadWorkers.this) {
										manifest.putFile(new RemoteFileImpl(IO.relativePath(newPath, uploadBean.remoteAlbumPath), f.length(), f.lastModified()));
									}
								}
							}
							break;
						} catch (IOException ex) {
							if (attempt > 6) {
								// Attempted uploading too many times
								throw ex;
							}
							System.err.println("Caught " + ex.toString() + " while uploading " + f + ". Attempt " + attempt);
							try {
								// An interrupt cuts the wait short and the retry happens at once.
								Thread.sleep(1000 * attempt * attempt);
							} catch (InterruptedException ex2) {
								// Ignore and resume immediately
							}
							attempt++;
						}
					}
					// Notify listeners
					uploadBean.fireFileProcessingFinished(progressEvent);
					// Abort requested? Throw an OperationAbortedException to get out of the loops cleanly
					if (progressEvent.isAborted()) 
					{
						throw new OperationAbortedException();
					}
					// Update overall byte progress
					currentFileByteProgress = 0;
					// The finished file moves from this worker's partial count into
					// processedBytes; the reset above keeps it from being counted twice.
					synchronized (UploadWorkers.this) {
						uploadBean.processedBytes += f.length();
					}
				}
			}
		}

		private void prepareConnection() throws RemoteFSException, IOException {
			channel = RemoteFSBean.createInstance();
			channel.setProgressMonitor(this);
			connect();
		}

		private void connect() throws RemoteFSException, IOException {
			UploadBean ub = uploadBean;
			channel.setProtocol(ub.getProtocol());
			channel.setForceUTF8(ub.isFtpForceUTF8());
			channel.setPassiveMode(ub.isPassiveMode());
			channel.setPort(ub.getFtpPort());
			// Every extra worker opens its own session with the bean's server and credentials.
			channel.connect(ub.getFtpServer(), ub.getFtpUser(), ub.getFtpPassword());
		}
			

	}
}
