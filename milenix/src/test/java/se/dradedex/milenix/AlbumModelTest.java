/*
 * Drives the album object model on a temporary folder holding three 80x60 JPEGs, each with an EXIF
 * original date, and an empty subfolder. reload builds a new AlbumObjectFactory each time, so a
 * test changes objects, reloads, and checks what was stored in albumfiles.txt, properties,
 * attachments or XMP. The shared config's XMP writing flag is saved in setUp and restored in
 * tearDown because some tests change it.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.jpeg.iptc.IPTCConstants;
import org.apache.sanselan.formats.jpeg.iptc.IPTCRecord;
import org.apache.sanselan.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.sanselan.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.milenix.structure.CalendarTransformer;

/**
 * Drives the album model on a folder of three small JPEGs with camera dates and a subfolder;
 * each reload is a new factory, so everything is read back from disk.
 */
public class AlbumModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File images;
	private AlbumBean engine;
	/**
	 * The config's XMP writing flag as it was before the test, restored afterwards.
	 */
	private boolean writeXmp;

	@Before
	public void setUp() throws Exception {
		Config.getConfig().setProgramDirectory(new File("src/main/prog").getAbsoluteFile());
		writeXmp = Config.getConfig().isWriteXmp();
		images = tmp.newFolder("images");
		writeJPEG(new File(images, "a.jpg"), Color.red, "2019:05:17 10:00:00");
		writeJPEG(new File(images, "b.jpg"), Color.green, "2019:05:18 11:00:00");
		writeJPEG(new File(images, "c.jpg"), Color.blue, "2020:01:02 12:00:00");
		new File(images, "sub").mkdir();
		engine = new AlbumBean();
		engine.setSkin("Turtle");
		engine.setDirectory(images.getPath());
		engine.setOutputDirectory(new File(tmp.getRoot(), "album").getPath());
	}

	@After
	public void tearDown() {
		Config.getConfig().setWriteXmp(writeXmp);
	}

	/**
	 * A JPEG made by ImageIO, with an EXIF camera date added.
	 */
	private static void writeJPEG(File f, Color color, String cameraDate) throws Exception {
		BufferedImage im = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 80, 60);
		g.dispose();
		ImageIO.write(im, "jpg", f);
		// ImageIO writes no EXIF, so the bytes are read back and rewritten losslessly with a
		// DateTimeOriginal field added.
		byte[] jpeg = Files.readAllBytes(f.toPath());
		TiffOutputSet exif = new TiffOutputSet();
		// An EXIF ASCII value ends in a NUL that counts toward the field length: the 19 characters
		// of a date give 20 bytes.
		byte[] date = (cameraDate + "\0").getBytes("US-ASCII");
		exif.getOrCreateExifDirectory().add(new TiffOutputField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
				TiffFieldTypeConstants.FIELD_TYPE_ASCII, date.length, date));
		try (OutputStream os = new FileOutputStream(f)) {
			new ExifRewriter().updateExifMetadataLossless(jpeg, os, exif);
		}
	}

	private AlbumObject reload() {
		// Reads the folder again through a fresh factory, so no objects from an earlier load are
		// reused.
		return new AlbumObjectFactory(engine).createInstance(images);
	}

	private static List<String> names(List<AlbumObject> objects) {
		List<String> names = new ArrayList<String>();
		for (AlbumObject ao : objects) {
			names.add(ao.getName());
		}
		return names;
	}

	@Test
	public void orderingAndCustomOrderSurviveReload() throws Exception {
		AlbumObject root = reload();
		// Names sort a.jpg, b.jpg, c.jpg, sub, so the reversed order gives the list below. The
		// reload shows that both settings were saved at once.
		root.setOrdering(AlbumObject.Ordering.name);
		root.setReverseOrdering(true);
		assertEquals(Arrays.asList("sub", "c.jpg", "b.jpg", "a.jpg"), names(reload().getChildren()));

		root = reload();
		root.setOrdering(AlbumObject.Ordering.custom);
		List<AlbumObject> children = root.getChildren();
		List<AlbumObject> custom = new ArrayList<AlbumObject>();
		// The four children are looked up by name and put in a new order. setChildren saves that
		// order, and the reload reads it back.
		for (String name : new String[] { "b.jpg", "sub", "a.jpg", "c.jpg" }) {
			custom.add(root.getChild(name));
		}
		assertEquals(4, children.size());
		root.setChildren(custom);
		root = reload();
		assertEquals(AlbumObject.Ordering.custom, root.getOrdering());
		assertEquals(Arrays.asList("b.jpg", "sub", "a.jpg", "c.jpg"), names(root.getChildren()));
	}

	@Test
	public void exclusionIsWrittenAndReadBack() throws Exception {
		AlbumObject root = reload();
		root.getChild("b.jpg").setIncluded(false);
		// Setting the same list again writes albumfiles.txt, which carries the exclusion.
		root.setChildren(root.getChildren());

		root = reload();
		assertFalse(root.getChild("b.jpg").isIncluded());
		assertTrue(root.getChild("a.jpg").isIncluded());
		// the album maker's listing leaves it out as well
		File[] listed = new FileCollection(engine, images).listFiles(new AlbumFileFilter(engine));
		// FileCollection with AlbumFileFilter is the album maker's listing, so an excluded file
		// must also be missing from the album.
		assertFalse(Arrays.asList(listed).contains(new File(images, "b.jpg")));
		assertTrue(Arrays.asList(listed).contains(new File(images, "a.jpg")));
	}

	@Test
	public void excludedObjectIsLeftOutOfTheFolderCounts() throws Exception {
		AlbumObject root = reload();
		root.getChild("b.jpg").setIncluded(false);
		// With b.jpg excluded the image count is 3 − 1 = 2.
		assertEquals(2, MileNixUtilities.countCategories(root, false).getCount(Category.image));
	}

	@Test
	public void outputFolderNamedLikeASubfolderLeavesTheSubfolderListed() throws Exception {
		// The output folder sub-album sits inside images and its name begins with the name of the
		// real subfolder sub, which must still be listed.
		engine.setOutputDirectory(new File(images, "sub-album").getPath());
		File[] listed = new FileCollection(engine, images).listFiles(new AlbumFileFilter(engine));
		assertTrue(Arrays.asList(listed).contains(new File(images, "sub")));
	}

	@Test
	public void unsavedPropertyIsReadBackBeforeSaving() throws Exception {
		File a = new File(images, "a.jpg");
		AlbumObjectProperties props = new AlbumObjectProperties(a);
		// The rating is saved first. A new properties object then gets a title without saving, and
		// get must return that title.
		props.put("rating", 3);
		props.save(false);
		props = new AlbumObjectProperties(a);
		props.put("title", "Red square");
		assertEquals("Red square", props.get("title"));
	}

	@Test
	public void linksInAlbumfilesAreListedAndInternalOnesReachTheirTarget() throws Exception {
		File outside = new File(tmp.newFolder("outside"), "d.jpg");
		writeJPEG(outside, Color.yellow, "2021:03:04 10:00:00");
		File inSub = new File(images, "sub/s.jpg");
		writeJPEG(inSub, Color.white, "2021:03:05 10:00:00");
		// Each albumfiles.txt line is a name, optionally followed by a tab and a link target path.
		// d.jpg points outside the project and s.jpg points to a file in sub.
		Files.write(ControlFiles.albumfiles(images).toPath(), ("a.jpg\nd.jpg\t" + outside.getPath()
				+ "\ns.jpg\t" + inSub.getPath() + "\n").getBytes("UTF-8"));

		AlbumObject root = reload();
		assertTrue(names(root.getChildren()).containsAll(Arrays.asList("a.jpg", "d.jpg", "s.jpg")));
		AlbumObject d = root.getChild("d.jpg");
		assertTrue(d.isLink());
		// A target outside the project has no album object, so getTarget is null. A target inside
		// it is the same object as sub/s.jpg.
		assertNull(((LinkAlbumObject) d).getTarget());
		assertEquals(root.getChild("sub/s.jpg"), ((LinkAlbumObject) root.getChild("s.jpg")).getTarget());
	}

	@Test
	public void thmFileIsAttachedToTheImageOfItsOwnName() throws Exception {
		// 1.jpg and 10.jpg share the prefix 1, and 1.thm must attach to 1.jpg only. 10.jpg is
		// listed first, so order alone cannot decide.
		writeJPEG(new File(images, "1.jpg"), Color.white, "2021:03:05 10:00:00");
		writeJPEG(new File(images, "10.jpg"), Color.black, "2021:03:06 10:00:00");
		Files.write(new File(images, "1.thm").toPath(), "thumb".getBytes("UTF-8"));
		Files.write(ControlFiles.albumfiles(images).toPath(), "10.jpg\n1.jpg\n".getBytes("UTF-8"));

		// Listing the children attaches the thm file. It is expected in 1.jpg's attachments folder
		// under that image's name, and 10.jpg must get no attachments folder.
		reload().getChildren();
		assertTrue(new File(Attachments.getAttachmentsDir(new File(images, "1.jpg")), "1.jpg").exists());
		assertFalse(Attachments.getAttachmentsDir(new File(images, "10.jpg")).exists());
	}

	@Test
	public void renameAndMoveKeepCaption() throws Exception {
		// With XMP writing off, the caption is kept in the program's own properties, which must
		// follow the file through a rename and a move.
		Config.getConfig().setWriteXmp(false);
		AlbumObject root = reload();
		AlbumObject a = root.getChild("a.jpg");
		a.setComment("Red square");
		assertTrue(a.setName("renamed.jpg"));
		assertEquals("Red square", reload().getChild("renamed.jpg").getComment());

		// a is the object from the first load, now named renamed.jpg.
		a.moveTo(root.getChild("sub"));
		root = reload();
		assertNull(root.getChild("renamed.jpg"));
		assertEquals("Red square", root.getChild("sub/renamed.jpg").getComment());
	}

	@Test
	public void captionIsWrittenToXmpAndReadBack() throws Exception {
		Config.getConfig().setWriteXmp(true);
		reload().getChild("c.jpg").setComment("Blue square");

		// With XMP writing on, the caption goes into the JPEG's XMP description. Reading it back
		// through the model also needs XMP reading switched on in the engine.
		assertEquals("Blue square", new XmpManager(new File(images, "c.jpg")).getDescription());
		engine.setReadXmp(true);
		assertEquals("Blue square", reload().getChild("c.jpg").getComment());
	}

	@Test
	public void iptcBylineIsNotReadAsTitle() throws Exception {
		File a = new File(images, "a.jpg");
		byte[] jpeg = Files.readAllBytes(a.toPath());
		// The image gets an IPTC byline and nothing else.
		PhotoshopApp13Data iptc = new PhotoshopApp13Data(
				Arrays.asList(new IPTCRecord(IPTCConstants.IPTC_TYPE_BYLINE, "Ann Smith")), new ArrayList<Object>());
		try (OutputStream os = new FileOutputStream(a)) {
			new JpegIptcRewriter().writeIPTC(jpeg, os, iptc);
		}
		engine.setReadXmp(true);
		AlbumObject ao = reload().getChild("a.jpg");
		assertEquals("Ann Smith", ao.getXmpManager().getCreator());
		// The byline must come back as the creator only, and the title must stay empty.
		assertEquals("", ao.getTitle());
	}

	@Test
	public void calendarViewGroupsByCameraDate() throws Exception {
		CalendarTransformer calendar = new CalendarTransformer();
		// Groups by year, then by month, from the camera dates. a.jpg and b.jpg share a year and
		// month, and c.jpg falls in the following year.
		calendar.setPatternGroups(Arrays.asList("yyyy", "MM"));
		AlbumObject view = calendar.transform(reload());

		// The top level holds only the year groups. Month groups are reached by a year/month path.
		assertEquals(Arrays.asList("2019", "2020"), names(view.getChildren()));
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), names(view.getChild("2019/05").getChildren()));
		assertEquals(Arrays.asList("c.jpg"), names(view.getChild("2020/01").getChildren()));
	}

	@Test
	public void zippedSkinWithoutSkinPropertiesHasVersionZero() throws Exception {
		File zip = tmp.newFile("Bare.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The only entry is an empty index.htt in a folder named like the zip. With no
			// skin.properties, the version reads as 0.
			zos.putNextEntry(new ZipEntry("Bare/index.htt"));
		}
		assertEquals("0", new SkinInfo(zip).getVersion().toString());
	}
}
