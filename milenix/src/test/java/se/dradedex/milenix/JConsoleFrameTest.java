/*
 * Checks the scripting console window when it is built on its own. One test shows that scripts can
 * load classes compiled into the configured plugins folder. The other shows that the console's
 * evaluate key action prints its result to standard output. Both tests build a JConsoleFrame
 * directly and dispose of it when done.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;

/**
 * The scripting console made without a main window. Needs a display (Xvfb in .ci/run); skipped
 * when headless.
 */
public class JConsoleFrameTest {

	@Before
	public void needsDisplay() {
		// An assumption rather than an assertion, so on a machine without a display each test
		// counts as skipped instead of failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@Test
	public void scriptsLoadPluginClasses() throws Exception {
		File plugins = Files.createTempDirectory("plugins").toFile();
		File source = new File(plugins, "ConsolePluginProbe.java");
		Files.writeString(source.toPath(), "public class ConsolePluginProbe { public String toString() { return \"probe\"; } }");
		// The compiler returns 0 on success; with no output folder given, the class file is
		// written next to its source in the plugins folder, with no package, so the script can
		// name the class without a prefix.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		// pluginsDir is global configuration shared by every test, so it is saved here and put
		// back in the finally block whatever the evaluation does.
		File old = Config.getConfig().pluginsDir;
		Config.getConfig().pluginsDir = plugins;
		try {
			JConsoleFrame console = new JConsoleFrame();
			assertEquals("probe", console.interpreter.eval("new ConsolePluginProbe().toString()"));
			console.dispose();
		} finally {
			Config.getConfig().pluginsDir = old;
		}
	}

	@Test
	public void evaluatesWithoutMainWindow() throws Exception {
		JConsoleFrame console = new JConsoleFrame();
		console.setText("6 * 7");
		ActionListener eval = console.console.getActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush is on so each println reaches the buffer at once, which the polling loop below
		// relies on.
		System.setOut(new PrintStream(out, true));
		try {
			// The action runs on the event thread; the loop then waits up to 50 times 100 ms,
			// about 5 seconds, and stops as soon as anything has been printed.
			SwingUtilities.invokeLater(() -> eval.actionPerformed(null));
			for (int i = 0; i < 50 && out.size() == 0; i++)
				Thread.sleep(100);
		} finally {
			System.setOut(old);
			// Closes the error dialog, if one was opened
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : console.getOwnedWindows())
					w.dispose();
				console.dispose();
			});
		}
		assertEquals("==> 42", out.toString().trim());
	}
}
