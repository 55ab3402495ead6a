/*
 * Runs the path, name, zip, copy and property-store helpers on files in a temporary folder that
 * JUnit deletes after each test.
 */
package se.dradedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.milenix.util.QuickProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The path and name rules that album making, skins and file adding rest on, on real files.
 */
public class IOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void relativePathsBetweenFilesAndPaths() throws Exception {
		File root = tmp.newFolder("album");
		File res = new File(root, "res");
		File sub = new File(root, "sub/deeper");
		// The target comes first and the base second: from sub/deeper, two steps up and then into
		// res.
		assertEquals("../../res", IO.relativePath(res, sub));
		assertEquals("sub/deeper", IO.relativePath(sub, root));
		assertEquals(".", IO.relativePath(root, root));
		assertEquals("../b/c", IO.relativePath("/a/b/c", "/a/d"));
		// Joining "/web/" and "/album" gives one slash between them, and a trailing "/" is kept.
		assertEquals("/web/album/", IO.combinePaths(IO.combinePaths("/web/", "/album"), "/"));
	}

	@Test
	public void uniqueNamesSkipExistingFiles() throws Exception {
		File dir = tmp.newFolder("log");
		// No file exists yet, so the name is left unchanged.
		assertEquals("moved.log", IO.ensureUnique(dir, "moved.log").getName());
		IO.writeTextFile("x", new File(dir, "moved.log"));
		IO.writeTextFile("x", new File(dir, "moved-1.log"));
		// With moved.log and moved-1.log taken, the counter goes before the extension and moves on
		// to 2.
		assertEquals("moved-2.log", IO.ensureUnique(dir, "moved.log").getName());
	}

	@Test
	public void zipEntriesAreListedAndOpened() throws Exception {
		File zip = tmp.newFile("skin.jaskin");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : Arrays.asList("skin/hints.jap", "skin/styles/light.css", "skin/styles/dark.css")) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("style=" + name).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		// The pattern is matched against whole entry names, so skin/hints.jap is left out; results
		// come back as Path values.
		TreeSet<Path> styles = IO.listZipEntries(zip, "skin/styles/.+");
		assertEquals(2, styles.size());
		assertTrue(styles.contains(Path.of("skin", "styles", "light.css")));
		try (InputStream in = IO.openFromZip(zip, "skin/hints.jap")) {
			assertEquals("style=skin/hints.jap", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void copyOntoADirectoryCopiesIntoIt() throws Exception {
		File src = tmp.newFile("pic.jpg");
		IO.writeBytes(new byte[] { 1, 2, 3 }, src);
		File dir = tmp.newFolder("out");
		IO.copyFile(src, dir);
		File copy = new File(dir, "pic.jpg");
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, IO.readBytes(copy)));
		// Without overwrite an up-to-date copy is left alone
		IO.writeBytes(new byte[] { 9 }, copy);
		// The copy is 10 seconds newer than the source, so copying without overwrite leaves its
		// one byte in place.
		copy.setLastModified(src.lastModified() + 10000);
		IO.copyFile(src, dir, false);
		assertEquals(1, copy.length());
		assertFalse(IO.isSubdirectoryOf(dir, dir));
	}

	@Test
	public void storeCanKeepTheFileTime() throws Exception {
		File f = tmp.newFile("props.json");
		IO.writeTextFile("{}", f);
		// Rounded down to whole seconds, since many file systems keep modification times only to
		// the second; 100 seconds back, so a store that touched the file would show.
		long old = (System.currentTimeMillis() - 100000) / 1000 * 1000;
		f.setLastModified(old);
		QuickProperties props = new QuickProperties(f);
		props.put("seen", true);
		// store(true) writes the new value but puts the old modification time back.
		props.store(true);
		assertTrue(new QuickProperties(f).isTrue("seen"));
		assertEquals(old, f.lastModified());
	}
}
