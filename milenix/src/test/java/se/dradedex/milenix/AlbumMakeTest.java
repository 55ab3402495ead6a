/*
 * Runs the album engine on a temporary folder of two 200x150 JPEGs plus a subfolder with a third,
 * writing the album to a sibling folder. setUp points the config at src/main/prog, where the
 * Turtle skin is found, and engine builds a fresh AlbumBean for a source folder. The tests check
 * the output files, remakes after a change, the error for a missing folder, the filters saved with
 * an image, ending a paused make from the progress window, skin bundle installs, JPEG quality,
 * custom image types and video fitting.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.GammaFilterPlugin;
import net.milenix.filters.GrayscaleFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Makes albums from small JPEGs with the default skin (Turtle) of the program folder, as the
 * console maker does.
 */
public class AlbumMakeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File images;
	/**
	 * Only a path: nothing creates this folder before a make, which the missing-folder test relies
	 * on.
	 */
	private File album;

	@Before
	public void setUp() throws IOException {
		// The relative path resolves only when tests run from the module folder.
		Config.getConfig().setProgramDirectory(new File("src/main/prog").getAbsoluteFile());
		images = tmp.newFolder("images");
		album = new File(tmp.getRoot(), "album");
		writeJPEG(new File(images, "a.jpg"), Color.red);
		writeJPEG(new File(images, "b.jpg"), Color.green);
		File sub = new File(images, "sub");
		sub.mkdir();
		writeJPEG(new File(sub, "c.jpg"), Color.blue);
	}

	private static void writeJPEG(File f, Color color) throws IOException {
		BufferedImage im = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 200, 150);
		g.dispose();
		ImageIO.write(im, "jpg", f);
	}

	/**
	 * Returns a new engine on each call, so nothing carries over between two makes in one test.
	 */
	private AlbumBean engine(String directory) {
		AlbumBean engine = new AlbumBean();
		engine.setSkin("Turtle");
		engine.setDirectory(directory);
		engine.setOutputDirectory(album.getAbsolutePath());
		return engine;
	}

	@Test
	public void makeGivesPagesAndImages() throws Exception {
		engine(images.getPath()).smartMakeAlbum();

		assertTrue(new File(album, "index.html").exists());
		assertTrue(new File(album, "slides/a.html").exists());
		assertTrue(new File(album, "slides/a.jpg").exists());
		assertTrue(new File(album, "thumbs/b.jpg").exists());
		assertTrue(new File(album, "sub/index.html").exists());
		assertTrue(new File(album, "sub/thumbs/c.jpg").exists());
		BufferedImage thumb = ImageIO.read(new File(album, "thumbs/a.jpg"));
		// The thumbnail of a 200x150 image must fit within 124 pixels each way with these
		// settings.
		assertTrue(thumb.getWidth() <= 124 && thumb.getHeight() <= 124);
	}

	@Test
	public void makeChangesRedoesOnlyTheChangedImage() throws Exception {
		engine(images.getPath()).smartMakeAlbum();
		// old is 100 seconds in the past. The sources are set 100 seconds older still, so both
		// thumbnails look up to date.
		long old = System.currentTimeMillis() - 100000;
		File thumbA = new File(album, "thumbs/a.jpg"), thumbB = new File(album, "thumbs/b.jpg");
		new File(images, "a.jpg").setLastModified(old - 100000);
		new File(images, "b.jpg").setLastModified(old - 100000);
		thumbA.setLastModified(old);
		thumbB.setLastModified(old);
		// Rewriting b.jpg gives it the current time, newer than its thumbnail, so only b has to be
		// redone.
		writeJPEG(new File(images, "b.jpg"), Color.yellow);

		engine(images.getPath()).smartMakeAlbum();

		// Times are compared in whole seconds, because file systems may store modification times
		// coarser than milliseconds.
		assertEquals(old / 1000, thumbA.lastModified() / 1000);
		assertNotEquals(old / 1000, thumbB.lastModified() / 1000);
	}

	@Test
	public void missingImageFolderGivesTheError() throws Exception {
		File missing = new File(tmp.getRoot(), "missing");
		try {
			engine(missing.getPath()).smartMakeAlbum();
			fail("No error for a missing image folder");
		} catch (NotADirectoryException ex) {
			assertTrue(ex.getMessage().contains(missing.getPath()));
		}
		// The error must come before anything is written, so the output folder is never created.
		assertTrue(!album.exists());
	}

	@Test
	public void makeAppliesTheFiltersOfAnImage() throws Exception {
		BufferedImage im = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(100, 100, 100));
		// The left half is gray 100 and the right half is blue, so the crop and the lightening can
		// each be seen in the result.
		g.fillRect(0, 0, 100, 150);
		g.setColor(Color.blue);
		g.fillRect(100, 0, 100, 150);
		g.dispose();
		File a = new File(images, "a.jpg");
		ImageIO.write(im, "jpg", a);
		// The left half, lightened, as edit mode saves it
		CroppingFilterPlugin crop = new CroppingFilterPlugin();
		// A crop width of 0.5 keeps the left 100 of the 200 pixels, the gray half.
		crop.setWidth(0.5);
		GammaFilterPlugin gamma = new GammaFilterPlugin();
		gamma.setGamma(2);
		FilterList filters = new FilterList();
		filters.getFilters().add(crop);
		filters.getFilters().add(gamma);
		// Both filters are stored as the hidden filterList property of a.jpg and saved next to it.
		filters.setPosition(2);
		AlbumBean engine = engine(images.getPath());
		AlbumObjectProperties props = new AlbumObjectProperties(a);
		props.putHidden("filterList", filters);
		props.save(false);

		engine.smartMakeAlbum();

		BufferedImage slide = ImageIO.read(new File(album, "slides/a.jpg"));
		assertEquals(100, slide.getWidth());
		assertEquals(150, slide.getHeight());
		// The point (90, 75) lies in the kept gray half. Gamma 2 lifts gray 100 to about 255 ×
		// (100/255)^(1/2) ≈ 160, and a tolerance of 8 allows for JPEG loss.
		Color c = new Color(slide.getRGB(90, 75));
		assertTrue(c.toString(), Math.abs(c.getRed() - 160) < 8 && Math.abs(c.getBlue() - 160) < 8);
		slide = ImageIO.read(new File(album, "slides/b.jpg"));
		// b.jpg has no filters, so it keeps its full width and its green.
		assertEquals(200, slide.getWidth());
		assertEquals(Color.green.getGreen(), new Color(slide.getRGB(100, 75)).getGreen(), 8);
	}

	@Test
	public void closingThePausedProgressWindowEndsTheMake() throws Exception {
		// The progress window takes its actions from the main window. Needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Starts the program once, if no earlier test in this JVM has done so.
		if (MileNix.mainFrame == null) {
			System.setProperty("user.home", tmp.newFolder("home").getPath());
			System.setProperty("milenix.installation.dir", new File("src/main/prog").getAbsolutePath());
			MileNix.main(new String[0]);
		}
		JProgressDialog[] dialog = new JProgressDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new JProgressDialog(MileNix.mainFrame, "", false));
		AlbumBean engine = engine(images.getPath());
		// Counted down when image processing starts, so the window is closed while the make is
		// running, not before it begins.
		CountDownLatch started = new CountDownLatch(1);
		engine.addAlbumBeanListener(new AlbumBeanAdapter() {
			@Override
			public void imageProcessingStarted(AlbumBeanEvent event) {
				started.countDown();
			}
		});
		// The dialog listens to the engine as the real progress window does.
		engine.addAlbumBeanListener(dialog[0]);
		// Pauses before the make starts. The first toggle button found is taken to be the pause
		// button.
		SwingUtilities.invokeAndWait(() -> pauseButton(dialog[0].getContentPane()).doClick());
		// The make runs on its own thread because it stops in the pause. The exception an abort
		// may throw is expected.
		Thread make = new Thread(() -> {
			try {
				engine.smartMakeAlbum();
			} catch (Exception ex) {
				// Aborted
			}
		});
		// A daemon thread, so a make stuck in the pause cannot keep the JVM alive.
		make.setDaemon(true);
		make.start();
		assertTrue(started.await(60, TimeUnit.SECONDS));
		// Closes the window as its title bar would. The make must then end within 30 seconds.
		SwingUtilities.invokeAndWait(() -> dialog[0].dispatchEvent(new WindowEvent(dialog[0], WindowEvent.WINDOW_CLOSING)));
		make.join(30000);
		assertFalse("The make still waits in the pause", make.isAlive());
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
	}

	/**
	 * Depth-first search that returns the first JToggleButton found, or null if there is none.
	 */
	private static AbstractButton pauseButton(Container c) {
		for (Component comp : c.getComponents()) {
			AbstractButton b = comp instanceof JToggleButton ? (AbstractButton) comp
					: comp instanceof Container ? pauseButton((Container) comp) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void skinLeftOutOfABundleIsNeitherInstalledNorRemoved() throws Exception {
		File skins = tmp.newFolder("skins");
		// The installed Tiger has a file that the bundle lacks, and it must survive the install.
		File own = new File(skins, "Tiger/styles/own.css");
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), "body {}".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		// The bundle holds Tiger and TigerLight, each with a folder entry and a skin.properties.
		try (ZipOutputStream zout = new ZipOutputStream(bundle)) {
			for (String skin : new String[] { "Tiger", "TigerLight" }) {
				zout.putNextEntry(new ZipEntry(skin + "/"));
				zout.putNextEntry(new ZipEntry(skin + "/skin.properties"));
				zout.write("version=1\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		SkinManager sm = new SkinManager();
		// As when Tiger is unchecked in the install dialog
		sm.addIgnoreDir("Tiger");

		// doInstallSkin returns the name of the installed skin, which here must be TigerLight, the
		// one not ignored.
		String installed = sm.doInstallSkin("bundle.jaskin",
				new ZipInputStream(new ByteArrayInputStream(bundle.toByteArray())), 4, skins);

		assertEquals("TigerLight", installed);
		assertTrue(new File(skins, "TigerLight/skin.properties").exists());
		assertTrue(own.exists());
		// Tiger is neither installed, since it gets no skin.properties, nor removed, since own.css
		// is still there.
		assertFalse(new File(skins, "Tiger/skin.properties").exists());
	}

	@Test
	public void imageIsSavedAtTheGivenQuality() throws Exception {
		BufferedImage im = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		// Random pixels from a fixed seed compress poorly, so the file size follows the quality
		// clearly. Quality 10 must give less than half the bytes of quality 95.
		Random random = new Random(1);
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++)
				im.setRGB(x, y, random.nextInt());
		AlbumImage ai = new AlbumImage(im, engine(images.getPath()));
		File low = tmp.newFile("low.jpg"), high = tmp.newFile("high.jpg");
		ai.saveImage(low, 10);
		ai.saveImage(high, 95);
		assertTrue(low.length() * 2 < high.length());
	}

	@Test
	public void filterRunsOnAnImageOfCustomType() throws Exception {
		// As a gray PNG with alpha is read when the color model is not unified
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		// A gray image with alpha has no predefined BufferedImage type, so this image is
		// TYPE_CUSTOM.
		BufferedImage im = new BufferedImage(cm, cm.createCompatibleWritableRaster(20, 10), false, null);
		AlbumImage ai = new AlbumImage(im, engine(images.getPath())).applyFilter(new GrayscaleFilter());
		// applyFilter returns an AlbumImage; its width of 20 shows that the image came through the
		// filter.
		assertEquals(20, ai.getWidth());
	}

	@Test
	public void videoTallerThanTheVideoResolutionDoesNotFit() throws Exception {
		// One second of 1920x1080 video, against the default resolution of 720p
		File video = new File(getClass().getResource("1080p.mp4").toURI());
		// The clip is read from the test resources next to this class. An engine with default
		// settings must reject it.
		assertFalse(VideoProcessor.createInstance(new AlbumBean()).isFitting(video));
	}
}
