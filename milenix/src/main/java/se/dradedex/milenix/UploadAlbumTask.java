/*
 * Uploads an album as a background task, reporting to a progress-manager entry and the window's
 * status bar. init wires the abort and pause callbacks and the error handler. doInBackground picks
 * an account and asks for confirmation when the target URL differs from the one stored on the root
 * folder. It then connects and uploads. The upload bean reports back through the TransferListener
 * methods, which check for abort and feed updateProgress; while the task is paused, that method
 * blocks the uploading thread on pauseMonitor until resume or abort calls notifyAll. done removes
 * the progress entry and, on success, shows a notification.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.SwingUtilities;

import net.milenix.component.Dialogs;
import net.milenix.component.JProgressManager;

import se.dradedex.component.JNotification;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;

public class UploadAlbumTask extends TaskManager.BackgroundTask implements TransferListener {
	AlbumBean engine;
	UploadBean uploadBean;
	/**
	 * Shared lock and wait/notify object for the pause, abort and progress paths.
	 */
	private final Object pauseMonitor = new Object();

	JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();
	MileNixFrame window;
	PrintStream log;
	String albumURL;

	/**
	 * Creates an upload task for the current project of the given
	 * <code>AlbumBean</code>.
	 * 
	 * @param window
	 *            the application window.
	 */
	public UploadAlbumTask(AlbumBean engine, MileNixFrame window, PrintStream log) {
		// Uses the engine's current project as the task's project.
		super(engine.getCurrentProject());
		this.init(engine, window, log);
	}

	public UploadAlbumTask(AlbumProject ap, MileNixContext context, MileNixFrame window, PrintStream log) throws IOException {
		super(ap);
		AlbumBean engine = new AlbumBean(context);
		// The project's saved properties are loaded into a fresh engine; an IOException from
		// reading them propagates out of the constructor.
		Properties props = MileNixUtilities.importProject(ap.getProjectFile());
		engine.setProperties(props);
		engine.setCurrentProject(ap);
		this.init(engine, window, log);
	}

	private void init(AlbumBean engine, MileNixFrame window, PrintStream log) {
		this.engine = engine;
		this.window = window;
		this.log = log;

		// ap is set by the super constructor call, which is why init runs only after it.
		setName(StringUtil.limit(ap.getName() , 30) + " (" + Msg.get("ui.uploadTaskShortName") + ")");
		ts.setMessage(getName());

		// Abort holds pauseMonitor so its notifyAll wakes an upload thread paused in
		// updateProgress; the next listener callback then sees the aborted status and throws.
		ts.onAbort(() -> {
			synchronized (pauseMonitor) {
				window.statusBar.setText(Msg.get("ui.aborting"));
				ts.abort();
				if (uploadBean != null)
					uploadBean.cancelUpload();
				cancel();

				pauseMonitor.notifyAll();
			}

			window.progressManager.removeTask(ts);
		});

		ts.onPause(() -> {
			synchronized (pauseMonitor) {
				// Waiters are woken only when the status is no longer paused, that is on resume.
				if (!ts.isPaused())
					pauseMonitor.notifyAll();
			}
		});
		
		onError(ex -> {
			ap.lastExceptionProperty.set(ex);
			JNotification n = new JNotification(Msg.get("ui.errorUploadingProject", ap.getName(), "<a href=\"about:blank\">" + ex.getMessage() + "</a>"), JNotification.Type.ERROR);
			n.onLinkClicked((he) -> {
				n.setVisible(false);
				Debug.showErrorDialog(window, ex);
			});
			
			window.showNotification(n);
		});

		ts.setProgress("");
	}

	@Override
	protected Object doInBackground() throws Exception {
		// Clears the exception of any earlier run so only this upload's failure is recorded.
		ap.lastExceptionProperty.set(null);
		
		window.progressManager.startTask(ts);
		
		// try-with-resources closes the UploadBean whether the upload ends or fails; the field
		// keeps the reference so abort can cancel it and done can read its stopwatch.
		try (UploadBean uploadBean = new UploadBean()) {
			this.uploadBean = uploadBean;
			uploadBean.addTransferListener(this);

			AccountProfile account = AccountManager.getInstance().findAccountByName(engine.getAccountProfileName());
			// Falls back to the first account returned by getFirstMyjalbumAccount when the
			// configured profile name no longer matches an account.
			if (account == null) // The account was not found.
				account = AccountManager.getInstance().getFirstMyjalbumAccount();

			if (account == null)
				throw new IllegalStateException(Msg.get("ui.accountProfileNotFoundError"));

			// An empty remote directory defaults to the project name for accounts where
			// isMyjalbum() is true.
			if (account.isMyjalbum() && engine.getRemoteDirectory().length() == 0)
				engine.setRemoteDirectory(engine.getCurrentProject().getName());

			uploadBean.setAccountProperties(account);

			uploadBean.setEngine(engine);
			albumURL = uploadBean.getPrintableAlbumURL();

			/* First make sure that the albumURL hasn't changed since the last upload. */
			String oldAlbumURL = ap.getRootFolder().getProperties().get("albumURL", "");
			// A root folder with no stored albumURL yields "", so the confirmation dialog is shown
			// for it.
			if (!albumURL.equals(oldAlbumURL)) {
				String okOption = Msg.get("ok");
				String cancelOption = Msg.get("cancel");
				String changeLocationOption = Msg.get("ui.changeLocation");
				String answer = (String)Dialogs.showOptionDialog(window, Msg.get("publish.uploadConfirmation", albumURL),
						Msg.get("ui.uploadInBackground"), 1,
						new Object[] { okOption, cancelOption, changeLocationOption }, okOption);
				// Compares by reference against the option strings passed in; any answer other
				// than OK aborts, and change location also queues the publish window on the event
				// thread.
				if (answer != okOption) {
					if (answer == changeLocationOption)
						SwingUtilities.invokeLater(() -> window.actions.showPublishWindowAction.actionPerformed(null));
						
					throw new OperationAbortedException();
				}
			}

			window.statusBar.setText(
					Msg.get("ui.uploadingAlbumStarted", engine.getCurrentProject().getName(), albumURL));
			uploadBean.connect();
			uploadBean.uploadAlbum(engine, false);
		} catch (OperationAbortedException ex) {
			String message = ex.getMessage() != null ? ex.getMessage() : Msg.get("ui.uploadAborted");
			window.statusBar.setText(message);
			System.out.println(message);
			throw ex;
		}

		return null;
	}

	@Override
	protected void done() {

		// The progress entry is removed for every outcome; only the success handling below is
		// queued on the event thread.
		window.progressManager.removeTask(ts);

		SwingUtilities.invokeLater(() -> {
			if (completedNormally()) {
				window.fixUIdisabling();
				String msg = Msg.get("ui.uploadingAlbumDone", ap.getName(), albumURL, uploadBean.getStopwatch());
				window.statusBar.setText(msg);

				JNotification n = new JNotification(msg + ". <a href=\"about:blank\">" + Msg.get("ui.view") + "</a>",
						JNotification.Type.INFO);
				n.onLinkClicked((he) -> {
					try {
						n.setDismissed(true);
						window.openInBrowser(ap, new URL(albumURL), null);
					} catch (MalformedURLException ex) {
						Debug.showErrorDialog(window, ex);
					}
				});

				n.setExpiration(8);
				window.multiMaker.showNotification(n);
			}
		});
	}

	private DataRate rate = new DataRate();

	private void updateProgress(ProgressEvent e) {
		synchronized (pauseMonitor) {
			// A paused status blocks the upload thread here until the pause callback (on resume)
			// or abort calls notifyAll.
			if (ts.isPaused()) {
				try {
					pauseMonitor.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
		ts.setSubMessage(e.msg);
		ts.setIndeterminate(e.isIndeterminate());
		if (!e.isIndeterminate()) {
			if (e instanceof ByteProgressEvent) {
				rate.update(e.processed);
				// Byte counts are divided by 100 before the int cast, so 5,000,000 of 20,000,000
				// bytes becomes 50,000 of 200,000 and large totals stay within int range.
				ts.setProgress(DataSizeFormatter.formatXofY("progress.processingInfo2", e.processed, e.total),
						"  (" + rate + ")", (int) (e.processed / 100), (int) (e.total / 100));
			} else if (e instanceof FileProgressEvent) {
				ts.setProgress(Msg.get("upload.processingInfo2", e.processed, e.total), (int) e.processed,
						(int) e.total);
			}
		} else {
			ts.setProgress("");
		}
	}

	public void progress(ProgressEvent e) {
		updateProgress(e);
	}

	@Override
	public void fileProcessingStarted(ProgressEvent e) {
		// Throwing from inside the listener callback stops the running upload once abort has been
		// requested.
		if (ts.isAborted())
			throw new OperationAbortedException(Msg.get("ui.uploadAborted"));
		updateProgress(e);
	}

	@Override
	public void fileProcessingFinished(ProgressEvent e) {
		if (ts.isAborted())
			throw new OperationAbortedException(Msg.get("ui.uploadAborted"));
		updateProgress(e);
	}

	@Override
	public void errorOccured(Throwable t, File f) {
	}

	long lastUpdateTime;
	
	@Override
	public void fileProcessingProgress(ProgressEvent e) {
		// Throttle progress updates to at most one per 500 ms.
		long currentTime = System.currentTimeMillis();
		// Only plain progress events are throttled: with updates at 1000 ms and calls at 1300 and
		// 1600 ms, 1300 is dropped and 1600 goes through; start and finish events always update.
		if (currentTime - lastUpdateTime < 500)
			return;
		
		lastUpdateTime = currentTime;
		updateProgress(e);
	}
}
