/*
 * Runs one album build in the background and reports it through a progress entry and notifications
 * in the main window. The engine is either freshly configured from a project file or the window's
 * settings, or, in handover mode, an engine already at work, in which case this task only shows
 * progress and waits until notified. As the engine's listener it receives per-file events, holds
 * them while the entry is paused, turns an abort into abortProcessing on the next event, and shows
 * warnings and errors. The engine is closed when the background work ends, and done removes the
 * progress entry and the listener.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Function;

import javax.script.ScriptException;

import net.milenix.UsageCounters;
import net.milenix.component.JProgressManager;

import se.dradedex.component.Hour;
import se.dradedex.component.JNotification;
import se.dradedex.component.JSpeechBubble;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;

public class MakeAlbumTask extends TaskManager.BackgroundTask implements AlbumBeanListener {
	AlbumBean engine;
	/**
	 * Null selects smartMakeAlbum; true rebuilds everything by turning appending off, false makes
	 * the album appending images.
	 */
	Boolean forceRebuild;
	boolean forceVideoProcessing;
	/**
	 * Lock shared by the pause and abort callbacks and updateProgress; the thread delivering
	 * events waits on it while paused.
	 */
	private final Object pauseMonitor = new Object();
	JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();

	MileNixFrame window;

	TaskManager.BackgroundTask chainedTask;

	/**
	 * Set only by the engine-taking constructor, before init runs, so init starts the progress
	 * entry at once and doInBackground waits instead of building.
	 */
	private boolean handover;

	/**
	 * init creates the engine from the project file and ignores read errors; the import here
	 * applies the same properties again but lets an IOException reach the caller.
	 */
	public MakeAlbumTask(AlbumProject ap, MileNixContext context, MileNixFrame window) throws IOException {
		super(ap);
		init(context, window);
		Properties props = MileNixUtilities.importProject(ap.getProjectFile());
		engine.setProperties(props);
	}

	public MakeAlbumTask(MileNixContext context, MileNixFrame window) throws IOException {
		super(window.getCurrentProject());
		init(context, window);
		// Settings from the window's controls, then the image and thumbnail variants of the
		// window's engine, are copied into the new engine.
		window.ui2Engine(engine);
		engine.setImageVariants(window.engine.getImageVariants());
		engine.setThumbVariants(window.engine.getThumbVariants());
	}

	public MakeAlbumTask(AlbumBean engine, MileNixFrame window) {
		super(engine.getCurrentProject());
		handover = true;
		this.engine = engine;
		init(MileNixContext.getInstance(), window);
	}

	public Boolean isForceRebuild() {
		return forceRebuild;
	}

	public void setForceRebuild(Boolean forceRebuild) {
		this.forceRebuild = forceRebuild;
	}

	public boolean isForceVideoProcessing() {
		return forceVideoProcessing;
	}

	public void setForceVideoProcessing(boolean forceVideoProcessing) {
		this.forceVideoProcessing = forceVideoProcessing;
	}

	private void init(MileNixContext context, MileNixFrame window) {
		this.window = window;

		setName(
		        StringUtil.limit(ap.getName(), 30) + " (" + Msg.get("ui.makeTaskShortName") + ")");
		ts.setMessage(getName());
		// Abort cancels the task and, once it has started, wakes a thread held in updateProgress
		// so it reaches the next event check; it also removes a chained upload's progress entry.
		ts.onAbort(() -> {
			synchronized (pauseMonitor) {
				ts.abort();
				cancel();
				if (ts.isStarted())
					pauseMonitor.notifyAll();
			}
			if (chainedTask instanceof UploadAlbumTask)
				window.progressManager.removeTask(((UploadAlbumTask) chainedTask).ts);
			window.progressManager.removeTask(ts);
		});
		ts.onPause(() -> {
			synchronized (pauseMonitor) {
				// The pause callback wakes the waiting thread only when the entry is no longer
				// paused, that is, on resume.
				if (!ts.isPaused())
					pauseMonitor.notifyAll();
			}
		});

		if (engine == null) {
			engine = new AlbumBean(context);

			try {
				Properties props = MileNixUtilities.importProject(ap.getProjectFile());
				engine.setProperties(props);
			} catch (IOException e) {
			}
			engine.setCurrentProject(ap);
		}
		engine.addAlbumBeanListener(this);

		// Failures are kept on the project's lastExceptionProperty, cleared when the next run
		// starts, and shown as an error notification whose link opens the skin error dialog for
		// element and script errors and the generic error dialog for others.
		onError(ex -> {
			ap.lastExceptionProperty.set(ex);

			JNotification n = new JNotification(Msg.get("ui.errorMakingProject", ap.getName(),
			        "<a href=\"about:blank\">" + ex.getMessage() + "</a>"), JNotification.Type.ERROR);
			n.onLinkClicked(he -> {
				n.setVisible(false);
				if (ex instanceof ElementException || ex instanceof ScriptException) {
					JSkinErrorDialog d = new JSkinErrorDialog(MileNixContext.getInstance(), ex);
					d.setVisible(true);
				} else
					Debug.showErrorDialog(window, ex);
			});
			window.showNotification(n);
		});

		if (handover) {
			window.progressManager.startTask(ts);
		}
	}

	public TaskManager.BackgroundTask getChainedTask() {
		return chainedTask;
	}

	public void setChainedTask(TaskManager.BackgroundTask chainedTask) {
		this.chainedTask = chainedTask;
	}

	@Override
	protected Object doInBackground() throws Exception {
		try {
			ap.lastExceptionProperty.set(null);

			if (!handover) {
				window.progressManager.startTask(ts);
				// The script environment held by multiMaker is handed to the engine and taken back
				// afterwards, so consecutive builds reuse it.
				engine.setScriptEnvironment(window.multiMaker.sharedScriptEnvironment);
				if (forceRebuild != null) {
					engine.setAppendImages(!forceRebuild);
					// forceVideoProcessing is set only on this path, not before smartMakeAlbum.
					engine.setForceVideoProcessing(forceVideoProcessing);
					engine.makeAlbum();
				} else
					engine.smartMakeAlbum();
				window.multiMaker.sharedScriptEnvironment = engine.getScriptEnvironment();

				// The preview tip bubble appears only while the preview usage counter is still
				// zero.
				if (UsageCounters.get("preview") == 0) {
					JSpeechBubble.show(window.mainSettingsPanel.previewButton, new Hour(3),
					        Msg.get("tip.preview"), 2000);
				}
			} else {
				try {
					synchronized (this) {
						// In handover mode the work happens elsewhere; this thread waits until
						// something notifies this task, and an interrupt ends the task as aborted.
						wait();
					}
				} catch (InterruptedException ex) {
					throw new OperationAbortedException();
				}
			}
			return null;
		} finally {
			// The engine is closed on every path, including the handover wait and any exception.
			engine.close();
		}
	}

	@Override
	public void albumMakingStarted(boolean changes) {
		window.statusBar.setText(Msg.get("ui.makingAlbumStarted", ap.getName(),
		        changes ? Msg.get("ui.changes") : Msg.get("ui.all")));
	}

	@Override
	protected void done() {
		// Runs after the background work ends, removing the progress entry and unregistering the
		// listener added in init.
		window.progressManager.removeTask(ts);
		engine.removeAlbumBeanListener(this);
	}

	// Blocks while paused, then reports the current file and the overall progress
	private void updateProgress(AlbumBeanEvent e, float currentObjectProgress) {
		// Each processing event passes through here, so the thread delivering it stays held until
		// resume or abort notifies the monitor.
		synchronized (pauseMonitor) {
			if (ts.isPaused()) {
				try {
					pauseMonitor.wait();
				} catch (InterruptedException e1) {
				}
			}
		}

		String msg = "";
		// Files outside the output root get their folder name as prefix, e.g. dir summer and msg
		// img1.jpg give summer/img1.jpg.
		if (!e.dir.equals(engine.getOutputDir()))
			msg = e.dir.getName() + "/";
		msg += e.msg;

		ts.setSubMessage(msg);

		if (e.getTotalFiles() > 0) {
			// Progress counts hundredths of a file: 3 of 10 files done with the current video half
			// processed gives 350 of 1000. Skipped while the total is zero.
			ts.setProgress(
			        Msg.get("progress.processingInfo2", e.getProcessingCount(), e.getTotalFiles()),
			        e.getProcessedFiles() * 100 + (int) (currentObjectProgress * 100),
			        e.getTotalFiles() * 100);
		}
	}

	@Override
	public void status(String message) {
		ts.setSubMessage(message);
	}

	@Override
	public void warning(String message) {
		JNotification n = new JNotification(message, JNotification.Type.WARNING);
		n.setPriority(JNotification.Priority.HIGH);
		n.setExpiration(6);
		window.showNotification(n);
	}

	@Override
	public void warning(String msg, AlbumObject ao) {
		JHtmlBox box = new JHtmlBox(msg);
		JNotification n = new JNotification(box, JNotification.Type.WARNING);
		// Clicking the link in the warning moves the album explorer to the object's path.
		box.onLinkClicked(he -> {
			Sounds.play("Frog.aiff");
			window.albumExplorer.gotoPath(ao.getPathFromRoot());
		});
		n.setPriority(JNotification.Priority.HIGH);
		n.setExpiration(12);
		window.showNotification(n);
	}

	@Override
	public boolean requestConfirmation(String message, Function<Component, Boolean> showDialog) {
		return showDialog.apply(window);
	}

	@Override
	public void imageProcessingStarted(AlbumBeanEvent e) {
		// Abort is checked at every event and passed to the engine before progress is updated.
		if (ts.isAborted())
			e.abortProcessing();
		updateProgress(e, 0);
	}

	@Override
	public void imageProcessingFinished(AlbumBeanEvent e) {
		if (ts.isAborted())
			e.abortProcessing();
		updateProgress(e, 0);
	}

	@Override
	public void videoProcessingProgress(AlbumBeanEvent e, float currentObjectProgress) {
		if (ts.isAborted())
			e.abortProcessing();
		updateProgress(e, currentObjectProgress);
	}

	@Override
	public void errorOccured(Throwable t, AlbumObject ao) {
		// The skipped object's path and the error message form the notification; its link jumps to
		// that object in the album explorer.
		String msg = Msg.get("ui.objectSkippedError", ao.getPathFromRoot(), t.getMessage());
		JHtmlBox box = new JHtmlBox(msg);
		JNotification n = new JNotification(box, JNotification.Type.WARNING);
		box.onLinkClicked(he -> {
			window.albumExplorer.gotoPath(ao.getPathFromRoot());
			Sounds.play("Frog.aiff");
		});
		n.setPriority(JNotification.Priority.HIGH);
		n.setExpiration(12);
		window.showNotification(n);
	}

	public AlbumBean getEngine() {
		return engine;
	}
}
