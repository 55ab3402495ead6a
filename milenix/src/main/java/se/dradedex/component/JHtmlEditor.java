/*
 * Shows a modal HTML editor hosted in an embedded web browser, which loads system/editor.html from
 * the program directory. The dialog constructor waits for the page, then on the JavaFX thread
 * applies dark or full mode and injects the initial text through a script. After OK, getText reads
 * the DOM back the same way. onFX runs a Supplier on the JavaFX thread and blocks the caller on a
 * latch until it finishes, carrying back either its value or its exception.
 */
package se.dradedex.component;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.milenix.browser.Browsers;
import net.milenix.browser.WebBrowser;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.LaF;

public class JHtmlEditor {
	public static String showEditor(JComponent parent, String initialText) {
		return showEditor(parent, initialText, false);
	}

	/**
	 * Returns the edited HTML on OK and null on cancel. If the editor page cannot be loaded or
	 * read back, it shows an error and returns initialText unchanged.
	 */
	public static String showEditor(JComponent parent, String initialText, boolean full) {
		try {
			JEditorDialog dialog = new JEditorDialog(SwingUtilities.windowForComponent(parent), initialText, full);
			// The dialog is document-modal, so this call blocks until OK or Cancel hides it.
			dialog.setVisible(true);
			// okHit is set only by the OK action, so closing the window any other way also returns
			// null.
			return dialog.okHit ? dialog.getText() : null;
		} catch (IOException ex) {
			Debug.showErrorDialog(parent, ex);
			return initialText;
		} catch (InvocationTargetException ex) {
			Debug.showErrorDialog(parent, ex.getCause());
			return initialText;
		}
	}

	@SuppressWarnings("serial")
	private static class JEditorDialog extends JSmartDialog {

		boolean okHit;
		WebBrowser browser = Browsers.create();
		Action okAction = new AbstractAction(Msg.get("ok")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				okHit = true;
				setVisible(false);
			}
		};
		Action cancelAction = new AbstractAction(Msg.get("cancel")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};

		/**
		 * Makes text fit inside the single-quoted script literal. Backslashes are doubled first so
		 * later escapes are not doubled again: a\b becomes a\\b, it's becomes it\'s, and a newline
		 * becomes backslash-n.
		 */
		private static String escapeString(String s) {
			s = s.replace("\\", "\\\\");
			s = s.replace("\"", "\\\"");
			s = s.replace("'", "\\'");
			s = s.replace("\n", "\\n");
			return s;
		}

		public JEditorDialog(Window parent, String initialText) throws IOException, InvocationTargetException {
			this(parent, initialText, false);
		}

		public JEditorDialog(Window parent, String initialText, boolean full) throws IOException, InvocationTargetException {
			super(parent, Msg.get("ui.htmlEditorTitle"), Dialog.ModalityType.DOCUMENT_MODAL);
			registerActions(okAction, cancelAction);
			// With no default button, Enter typed in the editor does not trigger a dialog button.
			getRootPane().setDefaultButton(null);
			add(browser.getView());
			ContextHelp help = ContextHelp.getInstance();
			help.add(browser.getView(), "HTML_Editor");
			help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
			browser.load(new File(Config.getConfig().progDir, "system/editor.html").toURI().toURL().toString());
			try {
				browser.waitUntilLoaded();
				onFX(() -> {
					// Without the editor element, setup is skipped and the dialog opens with
					// nothing injected.
					if (!browser.elementIDExists("editor")) {
						System.err.println("No editor id found in system/editor.html");
						return null;
					}
					if (LaF.isDark())
						browser.executeScript("makeDark()");
					if (full)
						browser.executeScript("makeFull()");
					String script = "replaceDOM(document.getElementById('editor').firstChild, '" + escapeString(initialText) + "')";
					browser.executeScript(script);
					return null;
				});
			} catch (InterruptedException ex) {
				Logger.getLogger(JHtmlEditor.class.getName()).log(Level.SEVERE, null, ex);
			}
			pack();
		}

		/**
		 * Holds the outcome of the latest onFX call; onFX resets both before each call.
		 */
		private Object result;
		private Throwable throwable;

		/**
		 * Must not be called on the JavaFX thread: the task would queue behind the blocked await
		 * and never run.
		 */
		private <T> T onFX(Supplier<T> sup) throws InterruptedException, InvocationTargetException {
			result = null;
			throwable = null;
			CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					result = sup.get();
				} catch (Throwable t) {
					throwable = t;
				} finally {
					latch.countDown();
				}
			});
			// countDown before await makes the writes to result and throwable visible here.
			latch.await();
			if (throwable != null)
				throw new InvocationTargetException(throwable);
			return (T) result;
		}

		/**
		 * Reads the editor contents back. Returns null, as for cancel, if the wait is interrupted.
		 * A failing script is thrown as InvocationTargetException.
		 */
		private String getText() throws InvocationTargetException {
			try {
				return onFX(() -> {
					return (String) browser.executeScript("readDOM(document.getElementById('editor').firstChild)");
				});
			} catch (InterruptedException ex) {
				// An interrupted read returns null, which showEditor treats like Cancel.
				return null;
			}
		}
	}
}
