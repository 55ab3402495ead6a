package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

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
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@Test
	public void scriptsLoadPluginClasses() throws Exception {
		File plugins = Files.createTempDirectory("plugins").toFile();
		File source = new File(plugins, "ConsolePluginProbe.java");
		Files.writeString(source.toPath(), "public class ConsolePluginProbe { public String toString() { return \"probe\"; } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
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
}
