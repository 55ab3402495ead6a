/*
 * Starts the JavaFX toolkit from Swing by creating a JFXPanel on the event dispatch thread. When
 * called from another thread, it waits until that has run.
 */
package se.dradedex.milenix;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

public class JavaFXInit {

	private static boolean initialized;

	public JavaFXInit() {
		// With implicit exit off, the toolkit keeps running after the last JavaFX window closes.
		Platform.setImplicitExit(false);
		if (SwingUtilities.isEventDispatchThread()) {
			new JFXPanel();
		} else {
			CountDownLatch latch = new CountDownLatch(1);
			SwingUtilities.invokeLater(() -> {
				try {
					new JFXPanel();
				} finally {
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException ignore) {
			}
		}
	}

	/**
	 * Any Throwable only prints a message and leaves initialized false, so the next call tries
	 * again.
	 */
	public static void ensureInitialzed() {
		if (!initialized) {
			try {
				new JavaFXInit();
				initialized = true;
			} catch (Throwable t) {
				System.err.println("No JavaFX support");
			}
		}
	}

}
