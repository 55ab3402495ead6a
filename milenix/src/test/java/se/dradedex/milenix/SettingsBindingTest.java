package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.milenix.filters.GrayscaleFilter;
import net.milenix.filters.TextFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.dradedex.util.IO;

/**
 * The album settings window, the skin strip and the preferences window are bound by field name to
 * the engine (AlbumBean) and to Config. Each test changes fields of one tab, lets the main window
 * copy them to an engine (ui2Engine) and reads the engine back, or goes the other way
 * (engine2UI). Needs a display (Xvfb in .ci/run); skipped when headless.
 */
public class SettingsBindingTest {

	private static boolean started;
	private static MileNixFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		if (MileNix.mainFrame == null) {
			File home = Files.createTempDirectory("milenix-home").toFile();
			System.setProperty("user.home", home.getAbsolutePath());
			File progDir = new File("src/main/prog").getAbsoluteFile();
			if (progDir.isDirectory())
				System.setProperty("milenix.installation.dir", progDir.getPath());
			MileNix.main(new String[0]);
			started = true;
		}
		frame = MileNix.mainFrame;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (started)
			SwingUtilities.invokeAndWait(() -> MileNix.mainFrame.dispose());
	}

	private static void onEDT(Runnable r) throws Exception {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException ex) {
			throw (Exception) ex.getCause();
		}
	}

	/** The engine that the main window's fields are copied to */
	private static AlbumBean uiToNewEngine() throws Exception {
		AlbumBean engine = new AlbumBean();
		onEDT(() -> frame.ui2Engine(engine));
		return engine;
	}

	@Test
	public void generalAndPagesTabs() throws Exception {
		JSettingsWindow w = frame.settingsWindow;
		// A column count that is no number is refused
		onEDT(() -> w.cols.setText("x"));
		assertFalse(w.cols.getInputVerifier().verify(w.cols));
		onEDT(() -> {
			w.outputDirectory.setText("web");
			w.cols.setText("5");
			w.rows.setText("4");
			w.linkOriginals.setSelected(true);
			w.slides.setSelected(false);
		});
		AlbumBean engine = uiToNewEngine();
		assertEquals("web", engine.getOutputDirectory());
		assertEquals(5, engine.getCols());
		assertEquals(4, engine.getRows());
		assertEquals("LinkOriginals", engine.getImageLinking());
		assertEquals(false, engine.isSlides());

		frame.engine.setCols(7);
		frame.engine.setImageLinking("LinkScaled");
		onEDT(() -> frame.engine2UI(true));
		assertEquals("7", w.cols.getText());
		assertTrue(w.linkScaled.isSelected());
	}

	@Test
	public void imagesTab() throws Exception {
		JSettingsWindow w = frame.settingsWindow;
		onEDT(() -> {
			w.thumbSize.setSelectedItem("200x150");
			w.qualityPercent.setValue(90);
		});
		AlbumBean engine = uiToNewEngine();
		assertEquals("200x150", engine.getThumbSize());
		assertEquals(90, engine.getQualityPercent());

		frame.engine.setQualityPercent(60);
		onEDT(() -> frame.engine2UI(true));
		assertEquals(60, w.qualityPercent.getValue());
	}

	/** Includes the naming fields, whose engine properties had a getter but no setter */
	@Test
	public void advancedTab() throws Exception {
		JSettingsWindow w = frame.settingsWindow;
		onEDT(() -> {
			w.dateFormat.setText("yyyy-MM-dd");
			w.indexPageName.setText("start");
			w.thumbnailDirectory.setText("th");
			w.closeupDirectory.setText("big");
			w.slideDirectory.setText("pages");
			w.thumbnailPrefix.setText("t_");
			w.closeupPrefix.setText("c_");
		});
		AlbumBean engine = uiToNewEngine();
		assertEquals("yyyy-MM-dd", engine.getDateFormat());
		assertEquals("start", engine.getIndexPageName());
		assertEquals("th", engine.getThumbnailDirectory());
		assertEquals("big", engine.getCloseupDirectory());
		assertEquals("pages", engine.getSlideDirectory());
		assertEquals("t_", engine.getThumbnailPrefix());
		assertEquals("c_", engine.getCloseupPrefix());

		frame.engine.setIndexPageName("index");
		onEDT(() -> frame.engine2UI(true));
		assertEquals("index", w.indexPageName.getText());
	}

	/** The "make changes" choice of the skin strip is the engine's appendImages */
	@Test
	public void skinStrip() throws Exception {
		onEDT(() -> {
			for (AbstractButton b : Collections.list(frame.mainSettingsPanel.appendImages.getElements()))
				if ("true".equals(b.getActionCommand()))
					b.setSelected(true);
		});
		assertTrue(uiToNewEngine().isAppendImages());
	}

	/** A radio group with no button selected leaves its property as it is */
	@Test
	public void radioGroupsWithoutSelection() throws Exception {
		onEDT(() -> {
			frame.settingsWindow.imageLinking.clearSelection();
			frame.mainSettingsPanel.appendImages.clearSelection();
		});
		try {
			AlbumBean engine = uiToNewEngine();
			assertEquals(new AlbumBean().getImageLinking(), engine.getImageLinking());
			assertFalse(engine.isAppendImages());
		} finally {
			onEDT(() -> frame.engine2UI(true));
		}
	}

	/** Effects are kept as filterN user variables of the album */
	@Test
	public void imageEffectsTab() throws Exception {
		JSettingsWindow w = frame.settingsWindow;
		onEDT(() -> {
			Map<String, String> vars = new HashMap<>(w.userVariablesTable.getMap());
			vars.put("filter1", "class=\"" + GrayscaleFilter.class.getName() + "\" enabled=\"true\"");
			w.userVariablesTable.clear();
			w.userVariablesTable.putAll(vars);
			w.imageEffectsPanel.modelRead();
		});
		assertEquals(1, w.imageEffectsPanel.getEnabledFilters().size());
		assertTrue(w.imageEffectsPanel.getEnabledFilters().get(0) instanceof GrayscaleFilter);
		String filter = (String) uiToNewEngine().getUserVariables().get("filter1");
		assertTrue(filter.contains(GrayscaleFilter.class.getName()));
	}

	/** A translucent colour of an effect keeps its alpha when the effects are read and written */
	@Test
	public void translucentEffectColor() throws Exception {
		JSettingsWindow w = frame.settingsWindow;
		onEDT(() -> {
			Map<String, String> vars = new HashMap<>(w.userVariablesTable.getMap());
			vars.put("filter1", "class=\"" + TextFilter.class.getName() + "\" text=\"Hi\" shadowColor=\"#80000000\"");
			w.userVariablesTable.clear();
			w.userVariablesTable.putAll(vars);
			w.imageEffectsPanel.modelRead();
		});
		assertEquals(0x80, ((TextFilter) w.imageEffectsPanel.getEnabledFilters().get(0)).getShadowColor().getAlpha());
		String filter = (String) uiToNewEngine().getUserVariables().get("filter1");
		assertTrue(filter, filter.contains("shadowColor=\"#80000000\""));
	}

	/**
	 * cpuCores and userName live in the preferences window but are engine properties; the
	 * preferences are kept in the defaults file, which the next start reads into Config.
	 */
	@Test
	public void preferences() throws Exception {
		JPreferencesWindow p = frame.preferencesWindow;
		onEDT(() -> {
			p.cpuCores.setSelectedIndex(0);
			p.userName.setText("anna");
			p.fileAddBehavior.setSelectedItem(Config.FileAddBehavior.LINK);
			p.manifestPassword.setText("secret");
			p.savePreferences();
		});
		AlbumBean engine = uiToNewEngine();
		assertEquals(1, engine.getCpuCores());
		assertEquals("anna", engine.getUserName());
		assertEquals(Config.FileAddBehavior.LINK, Config.getConfig().getFileAddBehavior());
		Properties saved = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
		assertEquals("LINK", saved.getProperty("fileAddBehavior"));
		assertEquals("secret", saved.getProperty("manifestPassword"));
		assertEquals("1", saved.getProperty("cpuCores"));

		Config.getConfig().setManifestPassword("other");
		onEDT(() -> p.loadPreferences());
		assertEquals("other", p.manifestPassword.getText());
		onEDT(() -> {
			p.fileAddBehavior.setSelectedItem(Config.FileAddBehavior.COPY);
			p.savePreferences();
		});
	}
}
