package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program the way the start command does (MileNix.main, no project file) and uses the
 * File menu of its main window. Needs a display (Xvfb in .ci/run); skipped when headless. The
 * user's home is pointed at a temporary folder first, so the configuration folder is a fresh one.
 */
public class MileNixStartTest {

	@BeforeClass
	public static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File home = Files.createTempDirectory("milenix-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		// The program folder of the checkout (the test runs in the module folder)
		File progDir = new File("src/main/prog").getAbsoluteFile();
		if (progDir.isDirectory())
			System.setProperty("milenix.installation.dir", progDir.getPath());
		MileNix.main(new String[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (MileNix.mainFrame != null)
			SwingUtilities.invokeAndWait(() -> MileNix.mainFrame.dispose());
	}

	@Test
	public void startsMainWindowWithMenus() {
		assertTrue(MileNix.initialized);
		assertNotNull(MileNix.mainFrame);
		assertTrue(MileNix.mainFrame.isVisible());
		assertEquals(6, MileNix.mainFrame.getJMenuBar().getMenuCount());
	}

	@Test
	public void saveAsDefaultWritesDefaultsToConfigFolder() throws Exception {
		File defaults = new File(MiniConfig.getMiniConfig().configDir, "defaults.jap");
		defaults.delete();
		SwingUtilities.invokeAndWait(() -> MileNix.mainFrame.frameMenus.fileMenuSaveAsDefaultItem.doClick());
		assertTrue(defaults.exists());
		assertTrue(new String(Files.readAllBytes(defaults.toPath()), "ISO-8859-1").contains("skin="));
	}
}
