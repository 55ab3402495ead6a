package se.dradedex.util;

import java.awt.Desktop;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MiniConfig;

/**
 * Static file, path, name, zip, URL and stream helpers.
 * <p>
 * Paths given as strings are "/" separated (web and remote paths); text files are read as UTF-8,
 * or as ISO-8859-1 when they are not valid UTF-8, and written as UTF-8 unless an encoding is given.
 */
public class IO {

	/** The folder where files received from other devices land when no album folder is selected. */
	public static final File IMPORT_DIR = new File(MiniConfig.getMiniConfig().configDir, "import");

	/** Shared pool of daemon threads for background reading and writing. */
	public static ExecutorService workerPool = Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), new ThreadFactoryImpl());

	private static class ThreadFactoryImpl implements java.util.concurrent.ThreadFactory {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "IO worker " + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}

	private static final int BUFFER_SIZE = 64 * 1024;

	private IO() {
	}

	// Names and paths

	/**
	 * Joins two "/" separated paths or a URL and a path with exactly one "/" between them. An
	 * empty part gives the other part; a second part of "/" gives the first with a trailing "/".
	 * For example "a/" and "/b" give "a/b", "/" and "b" give "/b".
	 */
	public static String combinePaths(String first, String second) {
		if (first == null || first.length() == 0)
			return second;
		if (second == null || second.length() == 0)
			return first;
		if (second.equals("/"))
			return first.endsWith("/") ? first : first + "/";
		int end = first.length();
		while (end > 0 && first.charAt(end - 1) == '/' && !first.startsWith("://", end - 2))
			end--;
		int start = 0;
		while (start < second.length() && second.charAt(start) == '/')
			start++;
		return first.substring(0, end) + "/" + second.substring(start);
	}

	/**
	 * The name without its extension, "pic.jpg" gives "pic". A leading path is kept.
	 */
	public static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot == -1 || dot < lastSeparator(name))
			return name;
		return name.substring(0, dot);
	}

	public static String baseName(File file) {
		return baseName(file.getName());
	}

	/**
	 * The name of an object without its extension; a folder keeps its whole name.
	 */
	public static String baseName(AlbumObject ao) {
		return ao.isFolder() ? ao.getName() : baseName(ao.getName());
	}

	/**
	 * The extension without the dot, "" when there is none. The case is kept.
	 */
	public static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		if (dot == -1 || dot < lastSeparator(name))
			return "";
		return name.substring(dot + 1);
	}

	public static String extensionOf(File file) {
		return extensionOf(file.getName());
	}

	private static int lastSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), Math.max(path.lastIndexOf('\\'), path.lastIndexOf(File.separatorChar)));
	}

	/**
	 * The name with its extension replaced, "pic.jpg" and "info" give "pic.info".
	 */
	public static String ofType(String name, String ext) {
		return baseName(name) + "." + ext;
	}

	public static String ofType(File file, String ext) {
		return ofType(file.getName(), ext);
	}

	/**
	 * The path of file relative to base, with "/" separators, for example "../res" or "sub/a.jpg";
	 * "." when both are the same. When no relative path exists (other drive) the absolute path of
	 * file is returned.
	 */
	public static String relativePath(File file, File base) {
		Path f = file.getAbsoluteFile().toPath().normalize();
		Path b = base.getAbsoluteFile().toPath().normalize();
		try {
			String rel = b.relativize(f).toString().replace(File.separatorChar, '/');
			return rel.length() == 0 ? "." : rel;
		} catch (IllegalArgumentException ex) {
			return f.toString();
		}
	}

	/**
	 * The "/" path relative to base, for example "a/b/c" against "a/d" gives "../b/c"; "." when
	 * both are the same.
	 */
	public static String relativePath(String path, String base) {
		String[] p = split(path);
		String[] b = split(base);
		int common = 0;
		while (common < p.length && common < b.length && p[common].equals(b[common]))
			common++;
		StringBuilder buf = new StringBuilder();
		for (int i = common; i < b.length; i++)
			buf.append(buf.length() > 0 ? "/.." : "..");
		for (int i = common; i < p.length; i++)
			buf.append(buf.length() > 0 ? "/" : "").append(p[i]);
		return buf.length() == 0 ? "." : buf.toString();
	}

	private static String[] split(String path) {
		return Arrays.stream(path.split("/")).filter(s -> s.length() > 0 && !s.equals(".")).toArray(String[]::new);
	}

	/**
	 * The path resolved against file, with "." and ".." steps removed.
	 */
	public static File resolvePath(File file, String path) {
		return file.toPath().resolve(path).normalize().toFile();
	}

	/**
	 * The parent of a "/" path with a trailing "/", "a/b/c.jpg" gives "a/b/"; "" when there is no
	 * parent.
	 */
	public static String parentPath(String path) {
		int i = path.lastIndexOf('/');
		return i == -1 ? "" : path.substring(0, i + 1);
	}

	/**
	 * The parent of a "/" path without a trailing "/", "a/b/index.html" gives "a/b"; "" when there
	 * is no parent.
	 */
	public static String parentOf(String path) {
		int i = path.lastIndexOf('/');
		return i == -1 ? "" : path.substring(0, i);
	}

	/**
	 * Escapes what is not allowed in a URL or URL path (spaces, "%", non-ASCII characters and
	 * the like) as UTF-8 %XX sequences; "/", ":", "?", "&amp;", "=" and "#" are kept.
	 */
	public static String urlEncode(String s) {
		if (s == null)
			return null;
		StringBuilder buf = new StringBuilder(s.length() + 16);
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.!~*'();/?:@&=+$,#".indexOf(c) != -1) {
				buf.append((char) c);
			} else {
				buf.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return buf.toString();
	}

	/**
	 * A name usable as a web file name: diacritics removed, and any character other than ASCII
	 * letters, digits, ".", "-" and "_" replaced by "_".
	 */
	public static String webSafe(String name) {
		return removeDiacritics(name).replaceAll("[^A-Za-z0-9._\\-]", "_");
	}

	/**
	 * "Café" gives "Cafe".
	 */
	public static String removeDiacritics(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * The companion thumbnail (.thm) file of a media file, beside it with the same base name. A
	 * .thm file is its own thumbnail file.
	 */
	public static File thumbFile(File file) {
		if (isThumbFile(file))
			return file;
		String base = baseName(file);
		File upper = new File(file.getParentFile(), base + ".THM");
		if (upper.exists())
			return upper;
		return new File(file.getParentFile(), base + ".thm");
	}

	public static boolean isThumbFile(File file) {
		return isType(file, "thm");
	}

	/**
	 * True if the extension of file is ext, ignoring case.
	 */
	public static boolean isType(File file, String ext) {
		return extensionOf(file).equalsIgnoreCase(ext);
	}

	/**
	 * True if child lies below parent (not when they are the same).
	 */
	public static boolean isSubdirectoryOf(File child, File parent) {
		Path p = parent.getAbsoluteFile().toPath().normalize();
		Path c = child.getAbsoluteFile().toPath().normalize();
		return !c.equals(p) && c.startsWith(p);
	}

	/**
	 * A file in dir with the given name, or when that exists "name-1.ext", "name-2.ext" and so on.
	 */
	public static File ensureUnique(File dir, String name) {
		File f = new File(dir, name);
		String base = baseName(name);
		String ext = extensionOf(name);
		if (ext.length() > 0)
			ext = "." + ext;
		for (int i = 1; f.exists(); i++)
			f = new File(dir, base + "-" + i + ext);
		return f;
	}

	// File operations

	public static void copyFile(File src, File dest) throws IOException {
		copyFile(src, dest, true, false);
	}

	public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
		copyFile(src, dest, overwrite, false);
	}

	/**
	 * Copies a file, keeping its modification time. A directory as dest means into that
	 * directory, except when src is a directory too: then the content of src is copied into dest.
	 * Without overwrite an existing dest is replaced only when it is older than src. With
	 * useHardLinks the file is linked instead of copied where the file system allows.
	 */
	public static void copyFile(File src, File dest, boolean overwrite, boolean useHardLinks) throws IOException {
		if (src.isDirectory()) {
			copyDirectoryContent(src, dest, overwrite);
			return;
		}
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		if (!src.exists())
			throw new FileNotFoundException(src.getAbsolutePath());
		if (!overwrite && dest.exists() && dest.lastModified() >= src.lastModified())
			return;
		if (src.getAbsoluteFile().equals(dest.getAbsoluteFile()))
			return;
		if (useHardLinks) {
			try {
				Files.deleteIfExists(dest.toPath());
				Files.createLink(dest.toPath(), src.toPath());
				return;
			} catch (IOException | UnsupportedOperationException ex) {
				// Other file system or no link support: copy
			}
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static void copyDirectoryContent(File srcDir, File destDir, boolean overwrite) throws IOException {
		copyDirectoryContent(srcDir, destDir, overwrite, null);
	}

	/**
	 * Copies the files and folders in srcDir into destDir (created if missing), recursively. A
	 * filter, if given, selects the files and folders to copy.
	 */
	public static void copyDirectoryContent(File srcDir, File destDir, boolean overwrite, FileFilter filter) throws IOException {
		File[] files = srcDir.listFiles(filter);
		if (files == null)
			throw new FileNotFoundException(srcDir.getAbsolutePath());
		destDir.mkdirs();
		for (File f : files) {
			File dest = new File(destDir, f.getName());
			if (f.isDirectory())
				copyDirectoryContent(f, dest, overwrite, filter);
			else
				copyFile(f, dest, overwrite);
		}
	}

	/**
	 * Deletes a file or a folder with all its content.
	 *
	 * @return true if it is gone
	 */
	public static boolean deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
					deleteDir(f);
				else
					f.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Deletes a folder only if it is empty.
	 */
	public static boolean deleteIfEmpty(File dir) {
		String[] names = dir.list();
		return names != null && names.length == 0 && dir.delete();
	}

	/**
	 * Moves a file or folder to the trash (recycle bin) where the desktop supports it, else
	 * deletes it.
	 */
	public static boolean recycle(File file) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
					&& Desktop.getDesktop().moveToTrash(file.getAbsoluteFile()))
				return true;
		} catch (RuntimeException ex) {
			// Not supported here: delete
		}
		return deleteDir(file);
	}

	/**
	 * The newest modification time of a file or folder tree.
	 */
	public static long deepLastModified(File file) throws IOException {
		try (Stream<Path> paths = Files.walk(file.toPath())) {
			long newest = 0;
			for (Path p : (Iterable<Path>) paths::iterator)
				newest = Math.max(newest, p.toFile().lastModified());
			return newest;
		} catch (java.io.UncheckedIOException ex) {
			throw ex.getCause();
		}
	}

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ex) {
			// Ignore
		}
	}

	// Reading and writing

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void writeBytes(byte[] bytes, File file) throws IOException {
		Files.write(file.toPath(), bytes);
	}

	/**
	 * Reads a text file as UTF-8, or as ISO-8859-1 if it is not valid UTF-8. A byte order mark is
	 * dropped.
	 */
	public static String readTextFile(File file) throws IOException {
		return decode(readBytes(file));
	}

	private static String decode(byte[] bytes) {
		String s;
		try {
			s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException ex) {
			s = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		if (s.length() > 0 && s.charAt(0) == '\uFEFF')
			s = s.substring(1);
		return s;
	}

	public static String readAll(Reader reader) throws IOException {
		StringWriter out = new StringWriter();
		reader.transferTo(out);
		return out.toString();
	}

	public static void writeTextFile(String text, File file) throws IOException {
		writeTextFile(text, file, "UTF-8");
	}

	public static void writeTextFile(String text, File file, String encoding) throws IOException {
		writeBytes(text.getBytes(Charset.forName(encoding)), file);
	}

	/**
	 * Writes the text only if the file does not already hold it, so unchanged files keep their
	 * modification time.
	 *
	 * @return true if the file was written
	 */
	public static boolean writeChangedTextFile(String text, File file, String encoding) throws IOException {
		byte[] bytes = text.getBytes(Charset.forName(encoding));
		if (file.exists() && file.length() == bytes.length && Arrays.equals(bytes, readBytes(file)))
			return false;
		writeBytes(bytes, file);
		return true;
	}

	/**
	 * Reads a properties file (UTF-8 or ISO-8859-1, with \\u escapes).
	 */
	public static Properties readPropertyFile(File file) throws IOException {
		Properties props = new Properties();
		props.load(new StringReader(readTextFile(file)));
		return props;
	}

	/**
	 * Reads a properties file into a map that keeps the order of the file.
	 */
	public static Map<String, String> readMapFile(File file) throws IOException {
		return readMap(readBytes(file));
	}

	/**
	 * Reads properties text into a map that keeps the order of the text.
	 */
	public static Map<String, String> readMap(byte[] bytes) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Properties props = new Properties() {
			@Override
			public synchronized Object put(Object key, Object value) {
				return map.put((String) key, (String) value);
			}
		};
		props.load(new StringReader(decode(bytes)));
		return map;
	}

	/**
	 * Writes a map as a properties file in map order; characters outside ASCII are written as
	 * \\u escapes.
	 */
	public static void writeMapFile(Map map, File file) throws IOException {
		StringBuilder buf = new StringBuilder();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			buf.append(escape(String.valueOf(e.getKey()), true)).append('=')
					.append(escape(String.valueOf(e.getValue()), false)).append('\n');
		}
		writeTextFile(buf.toString(), file, "ISO-8859-1");
	}

	private static String escape(String s, boolean key) {
		StringBuilder buf = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': buf.append("\\\\"); break;
				case '\t': buf.append("\\t"); break;
				case '\n': buf.append("\\n"); break;
				case '\r': buf.append("\\r"); break;
				case '\f': buf.append("\\f"); break;
				case ' ':
					if (key || i == 0)
						buf.append('\\');
					buf.append(c);
					break;
				case '=': case ':': case '#': case '!':
					buf.append('\\').append(c);
					break;
				default:
					if (c < 0x20 || c > 0x7e)
						buf.append(String.format("\\u%04X", (int) c));
					else
						buf.append(c);
			}
		}
		return buf.toString();
	}

	// Zip files and URLs

	/**
	 * Unpacks a zip file into dir.
	 */
	public static void unzip(File zip, File dir) throws IOException {
		try (InputStream in = Files.newInputStream(zip.toPath())) {
			unzip(in, dir);
		}
	}

	private static void unzip(InputStream in, File dir) throws IOException {
		Path root = dir.getAbsoluteFile().toPath().normalize();
		try (ZipInputStream zin = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				Path p = root.resolve(e.getName()).normalize();
				if (!p.startsWith(root))
					throw new IOException("Zip entry outside of target folder: " + e.getName());
				if (e.isDirectory()) {
					Files.createDirectories(p);
				} else {
					Files.createDirectories(p.getParent());
					Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
					if (e.getTime() != -1)
						p.toFile().setLastModified(e.getTime());
				}
			}
		}
	}

	/**
	 * The entries of a zip file whose names match regex, as paths.
	 */
	public static TreeSet<Path> listZipEntries(File zip, String regex) throws IOException {
		Pattern pattern = Pattern.compile(regex);
		TreeSet<Path> entries = new TreeSet<Path>();
		try (ZipFile zf = new ZipFile(zip)) {
			zf.stream().map(ZipEntry::getName).filter(n -> pattern.matcher(n).matches())
					.forEach(n -> entries.add(Paths.get(n)));
		}
		return entries;
	}

	/**
	 * A stream of one entry of a zip file; closing it closes the zip file.
	 *
	 * @throws FileNotFoundException if there is no such entry
	 */
	public static InputStream openFromZip(File zip, String entryName) throws IOException {
		final ZipFile zf = new ZipFile(zip);
		ZipEntry e = zf.getEntry(entryName);
		if (e == null) {
			zf.close();
			throw new FileNotFoundException(entryName + " in " + zip);
		}
		return new FilterInputStream(zf.getInputStream(e)) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zf.close();
				}
			}
		};
	}

	/**
	 * Downloads into dir, under the last name of the URL path.
	 *
	 * @return the downloaded file
	 */
	public static File downloadFile(URL url, File dir) throws IOException {
		String name = url.getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0)
			throw new IOException("No file name in URL: " + url);
		File dest = new File(dir, name);
		dir.mkdirs();
		try (InputStream in = openStream(url)) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return dest;
	}

	public static void downloadFile(URL url, OutputStream out) throws IOException {
		try (InputStream in = openStream(url)) {
			in.transferTo(out);
		}
	}

	/**
	 * Downloads a zip file and unpacks it into dir.
	 */
	public static void downloadZipFile(URL url, File dir) throws IOException {
		try (InputStream in = openStream(url)) {
			unzip(in, dir);
		}
	}

	public static String readTextUrl(URL url) throws IOException {
		return readTextUrl(url, null);
	}

	/**
	 * Reads a text document from a URL, in the charset the server names (UTF-8 by default).
	 *
	 * @param socketFactory used for https connections if not null
	 */
	public static String readTextUrl(URL url, SSLSocketFactory socketFactory) throws IOException {
		URLConnection conn = url.openConnection();
		if (socketFactory != null && conn instanceof HttpsURLConnection)
			((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
		try (InputStream in = open(conn)) {
			byte[] bytes = in.readAllBytes();
			String charset = null;
			String type = conn.getContentType();
			if (type != null) {
				for (String part : type.split(";")) {
					part = part.trim();
					if (part.toLowerCase().startsWith("charset="))
						charset = part.substring(8).replace("\"", "").trim();
				}
			}
			if (charset != null && Charset.isSupported(charset))
				return new String(bytes, charset);
			return decode(bytes);
		}
	}

	private static InputStream openStream(URL url) throws IOException {
		return open(url.openConnection());
	}

	private static InputStream open(URLConnection conn) throws IOException {
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) conn;
			int code = http.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + http.getResponseMessage() + " for " + conn.getURL());
		}
		return conn.getInputStream();
	}
}
