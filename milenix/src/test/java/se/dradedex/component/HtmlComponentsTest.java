/*
 * Tests several HTML-related components: pane removal from a container, the escaping the HTML
 * editor dialog uses, the skin likes panel updating on the event thread, and JxBrowser
 * construction. The idle helper builds interface proxies whose methods return empty or default
 * answers, so a JxBrowser can be created without a real Browser.
 */
package se.dradedex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.teamdev.jxbrowser.browser.Browser;

import net.milenix.browser.JxBrowser;

/**
 * HTML panes, the HTML editor, the skin likes panel and the JxBrowser adapter.
 */
public class HtmlComponentsTest {

	@Test
	public void removingSecondOfTwoEqualPanesRemovesTheSecond() {
		JPanel panel = new JPanel();
		// Both panes get the same text, so the check is that removal detaches exactly the second
		// object and leaves the first in the panel.
		JHtmlPane first = new JHtmlPane("same"), second = new JHtmlPane("same");
		panel.add(first);
		panel.add(second);
		panel.remove(second);
		assertSame(panel, first.getParent());
		assertNull(second.getParent());
	}

	@Test
	public void editorKeepsLineBreaksOfInitialText() throws Exception {
		// escapeString is a private static method of the nested JEditorDialog class, so it is
		// found by reflection, made accessible and invoked with a null receiver.
		Method escape = Class.forName(JHtmlEditor.class.getName() + "$JEditorDialog").getDeclaredMethod("escapeString", String.class);
		escape.setAccessible(true);
		// In a JavaScript string literal a backslash before a raw line break drops the break
		assertEquals("<p>one</p>\\n<p>two</p>", escape.invoke(null, "<p>one</p>\n<p>two</p>"));
	}

	@Test
	public void likesFetchUpdatesPanelOnEventThread() throws Exception {
		// One-element arrays let the anonymous subclass and the lambda write results the test
		// reads afterwards.
		boolean[] offEventThread = new boolean[1];
		JSkinLikesPanel[] panel = new JSkinLikesPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new JSkinLikesPanel("Turtle") {
			@Override
			public void validate() {
				// The or-assignment keeps the flag true once any validate call has come from
				// another thread.
				offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
				super.validate();
			}
		});
		panel[0].waitForUpdate();
		// An empty task on the event queue makes sure updates queued by the fetch have run before
		// the assertion.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(offEventThread[0]);
	}

	@Test
	public void jxBrowserConstructsWhenItsLoggerHasNoLevel() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Logger logger = Logger.getLogger("milenix");
		Level level = logger.getLevel();
		// A null level makes the logger inherit its parent's level; the finally block puts back
		// the earlier level for other tests.
		logger.setLevel(null);
		try {
			new JxBrowser(idle(Browser.class));
		} finally {
			logger.setLevel(level);
		}
	}

	/**
	 * A stand-in whose methods do nothing and return empty values or further stand-ins.
	 */
	private static <T> T idle(Class<T> type) {
		// Methods returning Optional give Optional.empty(), boolean methods give false, interface
		// return types give another such proxy, and every other call returns null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == Optional.class ? Optional.empty()
						: method.getReturnType() == boolean.class ? false
						: method.getReturnType().isInterface() ? idle(method.getReturnType()) : null));
	}
}
