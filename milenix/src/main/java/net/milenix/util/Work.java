/*
 * Fluent builder that runs an operation over each element of a stream as one MonitoredWorkQueue
 * task, with all items inside a single EditGroup named by the work's title and the progress dialog
 * showing a status line per item. ask or inform set userChoice first; if the user declined,
 * forEach and the result reports do nothing. An item failure becomes a WorkException, aborts the
 * queue and goes to the onError handler or an error dialog. forEach blocks until the work ends or
 * is aborted, and its counter and stopwatch feed the result templates.
 */
package net.milenix.util;

import com.drew.lang.annotations.NotNull;

import java.awt.Component;
import java.awt.Dialog;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.undo.EditGroup;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Debug;
import se.dradedex.util.Stopwatch;

public class Work<T> {

	@NotNull
	private Stream<T> data;
	/**
	 * Passed to every operation; the Operation overload increments it once per item that returns
	 * normally.
	 */
	private Counter processed = new Counter();
	private final MonitoredWorkQueue workQueue;
	private Function<T, String> message;
	/**
	 * Result of the last confirm dialog. 0 (YES/OK) unless the user declined.
	 */
	private int userChoice = 0;
	private Consumer<WorkException> errorHandler;
	private Predicate<T> filter;
	private Stopwatch stopwatch = new Stopwatch();

	private Work(Stream<T> data) {
		// The main frame is the default owner and the title a default until titled is called.
		this.workQueue = new MonitoredWorkQueue<>(MileNixContext.getInstance().getFrame(), "Untitled work");
		this.message = item -> item.toString();
		this.data = data;
	}
	
	public static<T> Work<T> on(Collection<T> data) {
		return on(data.stream());
	}
	
	public static<T> Work<T> on(T[] data) {
		return on(Arrays.stream(data));
	}
	
	public static<T> Work<T> on(Stream<T> data) {
		return new Work<T>(data);
	}

	public Work<T> titled(String title) {
		// The title also names the EditGroup, so set it before forEach.
		workQueue.title = title;
		return this;
	}

	public Work<T> owner(Component parentComponent) {
		workQueue.parentComponent = parentComponent;
		return this;
	}

	/**
	 * Updates the status window with the content from messageSupplier
	 * @param messageSupplier function that produces the status message.
	 * @return this
	 */
	public Work<T> status(Function<T, String> messageSupplier) {
		this.message = messageSupplier;
		return this;
	}
	
	/** 
	 * Sets how many worker threads to use. The default is the number of
	 * available processors.
	 */
	public Work<T> parallelism(int parallelism) {
		this.workQueue.setParallelism(parallelism);
		return this;
	}

	/**
	 * Did the user decline the confirm dialog?
	 */
	public boolean isCancelled() {
		// YES_OPTION and OK_OPTION are both 0, so No, Cancel or closing the dialog (-1) all count
		// as cancelled.
		return !(userChoice == JOptionPane.YES_OPTION || userChoice == JOptionPane.OK_OPTION);
	}

	public Work<T> filter(Predicate<T> filter) {
		// Lazy: nothing is consumed until forEach, and the stream allows one traversal, so filter
		// comes first.
		data = data.filter(filter);
		return this;
	}
	
	public Work<T> forEach(Operation<T> op) {
		return forEach((item, ctr) -> { op.accept(item); ctr.incrementAndGet(); });
	}
	
	public Work<T> forEach(BiOperation<T, Counter> op) {
		if(isCancelled())
			return this;
		// Installed on each forEach call and replaces the queue's default error dialog.
		workQueue.onError(error -> {
			// Failures from the per-item loop below arrive wrapped as WorkException; anything
			// else is reported directly.
			if(!(error instanceof WorkException)) {
				Throwable t = (Throwable) error;
				SwingUtilities.invokeLater(() -> Debug.showErrorDialog(workQueue.parentComponent, t.getMessage(), t));
				return;
			}
			WorkException we = (WorkException) error;
			if(errorHandler != null) {
				errorHandler.accept(we);
			}else {
				SwingUtilities.invokeLater(() -> Debug.showErrorDialog(workQueue.parentComponent, we.getMessage(), we.getCause()));
			}
		});
		workQueue.submit(() -> {
			// Started inside the task, so the timing excludes the wait before the executor runs
			// it.
			stopwatch.start();
			try {
				try(EditGroup group = new EditGroup(workQueue.title)) {
					data.forEach(item -> {
						try {
							// Set before the abort check, so the dialog names the item about to be
							// processed.
							workQueue.setMessage(message.apply(item));
							// Polled per item, so after an abort the next item throws and ends the
							// loop even when running threads are not interrupted.
							if(workQueue.isAborted())
								throw new OperationAbortedException();
							op.accept(item, processed);
						}catch (OperationAbortedException ex) {
							// Passed on unwrapped so an abort is not reported as an item error.
							throw ex;
						}catch (Exception ex) {
							// The queue's wrapper catches this, aborts the queue and hands it to
							// the handler installed above.
							throw new WorkException("Error processing " + item.toString(), item, ex);
						}
					});
				}
			}catch (OperationAbortedException e) {
			//ignore
			}finally {
				// In finally so the timing also covers runs that stop by abort or error.
				stopwatch.stop();
			}
		});
		// After an abort this returns without waiting for the item in progress, so processed and
		// timing may still change.
		workQueue.awaitCompletion();
		return this;
	}
	
	/**
	 * Receives only per-item failures; set before forEach.
	 */
	public void onError(Consumer<WorkException> errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	/**
	 * Runs the given code with this work as argument.
	 */
	public Work execute(Consumer<Work> code) {
		code.accept(this);
		return this;
	}

	public Work onDialogOpening(Consumer<Dialog> onOpeningDialog) {
		workQueue.onDialogOpening(onOpeningDialog);
		return this;
	}
	
	public Work<T> inform(Object prompt) {
		// Cancel or closing the dialog makes isCancelled true.
		userChoice = JOptionPane.showConfirmDialog(workQueue.parentComponent, prompt, workQueue.title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		return this;
	}
	
	public Work<T> ask(Object question) {
		// Answering No makes isCancelled true.
		userChoice = JOptionPane.showConfirmDialog(workQueue.parentComponent, question, workQueue.title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		return this;
	}
	
	public Work<T> showResult() {
		showResult(Msg.get("ui.workResultReport"));
		return this;
	}

	public Work<T> showResult(String template) {
		if(isCancelled())
			return this;
		// The template receives the counter as {0} and the stopwatch as {1}.
		JOptionPane.showMessageDialog(workQueue.parentComponent, MessageFormat.format(template, processed, stopwatch), workQueue.title, JOptionPane.INFORMATION_MESSAGE);
		return this;
	}
	
	public Work<T> printResult() {
		printResult(Msg.get("ui.workResultReport"));
		return this; 
	}

	public Work<T> printResult(String template) {
		if(isCancelled())
			return this;
		System.out.println(MessageFormat.format(template, processed, stopwatch));
		return this; 
	}
	
	public long getProcessed() {
		return processed.get();
	}
	
	public Stopwatch getTiming() {
		return stopwatch;
	}
	
	/**
	 * Was the work aborted, by the user or by an error?
	 */
	public boolean isAborted() {
		return workQueue != null ? workQueue.isAborted() : false;
	}

	public Work<T> millisToPopup(int millisToPopup) {
		workQueue.setMillisToPopup(millisToPopup);
		return this;
	}

}
