/*
 * Runs submitted tasks on a work-stealing executor and, when they outlast a short delay, shows a
 * modal dialog with a message, a progress bar and a single abort button. submit wraps every task
 * so that a failure aborts the whole queue and, unless the queue was already aborted, goes to the
 * error handler or an error dialog. Tasks report progress through setMessage and setValue while
 * they run. awaitCompletion belongs after the last submit: it shuts the executor down, so later
 * submissions are rejected.
 */
package net.milenix.util;

import java.awt.Component;
import java.awt.Dialog;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.VerticalLayout;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Debug;

public class MonitoredWorkQueue<T> {
	/**
	 * Replaced by setParallelism; each executor serves one run, because awaitCompletion and abort
	 * shut it down.
	 */
	private ExecutorService executor = Executors.newWorkStealingPool();
	/**
	 * If all tasks finish within this many milliseconds, awaitCompletion returns without showing
	 * any dialog.
	 */
	private int millisToPopup = 500;
	Component parentComponent;
	private String message = "";
	private final JLabel messageLabel = new JLabel();
	protected String title;
	protected JDialog dialog;
	private boolean aborted;
	private JProgressBar progressBar = new JProgressBar();
	/**
	 * Null leaves the progress bar indeterminate in the dialog.
	 */
	private Integer maximum;
	private Consumer<Throwable> errorHandler;
	private boolean allowInterrupt = true;
	private int parallelism = Runtime.getRuntime().availableProcessors();
	private Consumer<Dialog> onDialogOpening;
	
	public MonitoredWorkQueue(Component parentComponent, String title) {
		this.parentComponent = parentComponent;
		this.title = title;
	}

	public MonitoredWorkQueue(Component parentComponent, String message, String title) {
		this.parentComponent = parentComponent;
		setMessage(message);
		this.title = title;
	}

	public Integer getMaximum() {
		return maximum;
	}

	/**
	 * If set, a progressbar is used to show the value of the progress.
	 */
	public void setMaximum(Integer maximum) {
		this.maximum = maximum;
		progressBar.setMaximum(maximum);
	}

	/**
	 * Call this from within the tasks to indicate the current progress value.
	 */
	public void setValue(int value) {
		progressBar.setValue(value);
	}

	public int getParallelism() {
		return parallelism;
	}

	public void setParallelism(int parallelism) {
		// Call before submitting; tasks already given to the previous executor are no longer
		// watched by awaitCompletion or stopped by abort.
		this.executor = Executors.newWorkStealingPool(parallelism);
		this.parallelism = parallelism;
	}
	
	public Future<T> submit(Task task) {
		// Adapts the void task to a Callable whose result is always null.
		return submit(() -> { task.call(); return null; });
	}

	public Future<T> submit(Callable<T> task) {
		return executor.submit(new Callable<T>() {
			@Override
			public T call() throws Exception {
				try {
					return task.call();
				} catch (OperationAbortedException ex) {
					abort();
					throw ex;
				}catch (Exception ex) {
					// Once the queue is aborted, failures from other tasks are rethrown without a
					// second report.
					if(!isAborted()) {
						abort();
						if(errorHandler != null) {
							errorHandler.accept(ex);
						}else {
							//Show error dialog
							SwingUtilities.invokeLater(() -> Debug.showErrorDialog(parentComponent, ex));
						}
					}
					// Rethrown so the Future returned by submit completes exceptionally.
					throw ex;
				} 
			}});
	}

	public void onError(Consumer<Throwable> errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		this.messageLabel.setText(message);
	}
	
	public void abort() {
		// shutdownNow interrupts running tasks and drops queued ones; plain shutdown lets them
		// run, so tasks must poll isAborted to stop early.
		if(allowInterrupt)
			executor.shutdownNow();
		else
			executor.shutdown();
		this.aborted = true;
	}
	
	public boolean isAllowInterrupt() {
		return allowInterrupt;
	}

	public void setAllowInterrupt(boolean allowInterrupt) {
		this.allowInterrupt = allowInterrupt;
	}

	protected void dialogOpening() {
		
	}

	public MonitoredWorkQueue onDialogOpening(Consumer<Dialog> onDialogOpening) {
		this.onDialogOpening = onDialogOpening;
		return this;
	}

	protected void dialogClosed() {
		
	}

	public void awaitCompletion() {
		// Stops new submissions; tasks already submitted keep running.
		executor.shutdown();
		try {
			// With the default 500, work done in 300 ms returns here as terminated and no dialog
			// is built.
			boolean terminatedNormally = executor.awaitTermination(millisToPopup, TimeUnit.MILLISECONDS);
			if(!terminatedNormally) {
				final JPanel content = new JPanel(new VerticalLayout(8));
				content.add(messageLabel);
				if(maximum == null)
					progressBar.setIndeterminate(true);
				content.add(progressBar);
				String abortString = Msg.get("abort");
				// The only option is the abort text, so the pane's value changes only when the
				// user acts on the dialog.
				JOptionPane op = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[] { abortString });
				dialog = op.createDialog(this.parentComponent, title);
				//Hide the dialog once the work has finished
				BackgroundThread.invoke(() -> {
					try {
						executor.awaitTermination(1, TimeUnit.DAYS);
						dialog.setVisible(false);
					} catch (InterruptedException e) {
					}
				});
				//If completion has still not happened- wait for abort click or dialog closing by work finishing
				if(!executor.isTerminated()) {
					// The focused component is restored after the modal dialog closes.
					focusOwner = FocusManager.getCurrentManager().getFocusOwner();
					dialogOpening();
					if(onDialogOpening != null)
						onDialogOpening.accept(dialog);
					// Blocks until the hider closes the dialog or the user clicks abort or closes
					// the window.
					dialog.setVisible(true);
					if(focusOwner != null)
						focusOwner.requestFocus();
					//Run in EDT
					SwingUtilities.invokeLater(() -> dialogClosed());
				}
				// Hiding by the hider leaves UNINITIALIZED_VALUE; clicking abort or closing the
				// window sets a value, so only a user action aborts.
				if(op.getValue() != JOptionPane.UNINITIALIZED_VALUE)
					abort();
			}
		} catch (InterruptedException e) {
		}
	}


	protected Component focusOwner;
	
	public int getMillisToPopup() {
		return millisToPopup;
	}

	public void setMillisToPopup(int millisToPopup) {
		this.millisToPopup = millisToPopup;
	}

	public boolean isAborted() {
		return aborted;
	}

	private static class BackgroundThread {
      /**
       * Daemon, so its wait for termination, up to a day, cannot keep the JVM alive.
       */
      public static Thread invoke( Runnable r ) {
          Thread bgThread = new Thread( r, "Background thread" );
          bgThread.setDaemon( true );
          bgThread.start();
          return bgThread;
     }
  }
}
