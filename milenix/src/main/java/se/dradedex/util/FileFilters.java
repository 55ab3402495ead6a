package se.dradedex.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import marcoschmidt.ImageInfo;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.w3c.dom.Node;

import net.milenix.jlibraw.LibRawImageReaderSpi;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;

/**
 * File utility class.
 */
public class FileFilters {
	/**
	 * Class for associating icons and MIME-types with file extensions.
	 */
	public static class FileType {
		public String name, icon, mimeType;
		
		public FileType (String name, String iconName, String mimeType) {
			this.name = name;
			this.icon = iconName;
			this.mimeType = mimeType;
		}
		
		public String toString () {
			return "{Name=" + name + " icon=" + icon + " mimeType=" + mimeType + "}";
		}	
	}
	
	/**
	 * Options for reading images.
	 */
	public enum ReaderFlag {
		/** Decode without applying an embedded color profile, where the reader allows it. */
		DONT_APPLY_COLOR_PROFILE
	}

	public static final String MEDIA_FILE = "Media file";
	public static final String FLASH_VIDEO = "Flash Video";
	public static final String AUDIO_FILE = "Audio file";
	public static final String WEB_PAGE_TEMPLATE = "Web page template";
	
	private final static Set<String> classicTypes;
	static {
		classicTypes = new HashSet<String>();
		classicTypes.add("jpg");
		classicTypes.add("jpeg");
		classicTypes.add("jpe");
		classicTypes.add("gif");
		classicTypes.add("png");
	}

	/**
	 * The (version dependent) types supported through ImageIO:
	 */
	private final static Set<String> imageIOTypes;
	static {
		imageIOTypes = new HashSet<String>();
		String[] types = ImageIO.getReaderFormatNames();
		imageIOTypes.addAll(Arrays.asList(types));
	}
	
	/**
	 * The types supported through Sanselan:
	 */
	final static Set<String> sanselanTypes;
	static {
		sanselanTypes = new HashSet<String>();
		sanselanTypes.add("tiff");
		sanselanTypes.add("tif");
		sanselanTypes.add("psd");
		sanselanTypes.add("pnm");
		sanselanTypes.add("pgm");
		sanselanTypes.add("pbm");
		sanselanTypes.add("ppm");
	}
	private static Map<String, FileType> otherTypes = null;
	private final static String FOLDER_KEY = "folder";
	
	private final static int STANDARD_SCALE_MODIFIER = 1;
	private final static int STANDARD_SUBSAMPLING = 1;
	
	/**
	 * Saves a JPEG image.
	 */
	public static void saveJPEG (BufferedImage img, File file, AlbumBean engine) throws IOException {
		saveJPEG(img, file, engine, (IIOMetadata) null);
	}
	
	/**
	 * Saves a JPEG image with the given meta data.
	 */
	public static void saveJPEG (BufferedImage img, File file, AlbumBean engine, IIOMetadata metaData) throws IOException {
		saveJPEG(img, file, engine, metaData, engine.getQualityPercent()/100f);
	}
	
	/**
	 * Saves a JPEG image with the given meta data and compression quality.
	 * 
	 * @return A byte array  of the JPEG file, or null if <code>file</code> was not null.
	 */
	public static byte[] saveJPEG (BufferedImage img, File file, AlbumBean engine, 
		IIOMetadata metaData, float compressionQuality) throws IOException {
		// Without a file the output format defaults to "jpeg"; with a file the format follows its
		// extension when a writer exists for it, so a ".png" name writes PNG, and is "jpeg" otherwise.
		String format = file != null ? IO.extensionOf(file).toLowerCase() : "jpeg";
		if (! ImageIO.getImageWritersByFormatName(format).hasNext())
			format = "jpeg";
		return saveImage(img, file, format, engine, 
			metaData, compressionQuality);
	}

	/**
	 * Saves an image to file.
	 * 
	 * @return A byte array of the image file, or null if <code>file</code> was not null.
	 */
	public static byte[] saveImage (BufferedImage img, File file, String formatName, 
		AlbumBean engine, IIOMetadata metaData) throws IOException {
		return saveImage(img, file, formatName, engine, metaData, engine.getQualityPercent()/100f);
	}

	/**
	 * Saves an image to file in any format supported by ImageIO.
	 * 
	 * @return A byte array of the image file, or null if <code>file</code> was not null.
	 */
	public static byte[] saveImage (BufferedImage img, File file, String formatName, 
		AlbumBean engine, IIOMetadata metaData, float compressionQuality) throws IOException {
		
		if (file != null && file.exists())
			file.delete();
		formatName = formatName.toLowerCase();
		// Formats other than PNG are written without alpha here, so translucent pixels are painted
		// over the album's image background color onto an opaque BGR image before encoding.
		if (! "png".equals(formatName) && img.getTransparency() != BufferedImage.OPAQUE) { // Flatten alpha channels
			BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
			Graphics2D g = bi.createGraphics();
			g.drawImage(img, 0, 0, engine.getImageBackgroundColor(), null);
			g.dispose();
			img = bi;
		}
		
		// Only the first usable writer is run; the method returns inside the loop, and null is
		// returned when no writer exists for the format.
		for (Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(formatName); it.hasNext();) {	
			ImageWriter iw = it.next();
			ImageWriteParam param = iw.getDefaultWriteParam();
			// A writer that can't do progressive output is skipped while another candidate
			// remains; the last writer is always used, so progressive mode never blocks saving.
			if (engine.isProgressiveMode() && !param.canWriteProgressive() && it.hasNext())
				continue;
			// PNG is lossless, so compression quality and progressive settings are applied only to
			// other formats.
			if (! "png".equals(formatName)) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(compressionQuality);
				if (engine.isProgressiveMode()) {
					if (param.canWriteProgressive())
						param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
				}
			}
			ImageOutputStream ios;
			ByteArrayOutputStream bos = null;
			if (file != null) {
				ios = ImageIO.createImageOutputStream(file);
				if (ios == null) 
					throw new IOException("Can't write to image file " + file.getAbsolutePath());
			} else {
				bos =  new ByteArrayOutputStream();
				ios = ImageIO.createImageOutputStream(bos);
			}
			try {
			iw.setOutput(ios);
			// The caller's metadata may carry a frame header that doesn't match this image, so its
			// SOF node is replaced by the writer's default SOF for the image actually being
			// written.
			if (metaData != null) {
				ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
				IIOMetadata metaDefault = iw.getDefaultImageMetadata(type, param);
				Node sofDefault = lookupNode(metaDefault, "sof");
				replaceSOFMarker(metaData, sofDefault);
			}
			iw.write(null, new IIOImage(img, null, metaData), param);
			} finally {
				iw.dispose();
				ios.close();
			}
			// Bytes are returned only for in-memory output; when writing to a file the result is
			// null.
			return bos != null ? bos.toByteArray() : null;
		}
		return null;
	}

	/**
	 * Load JPEG meta data header information.
	 */
	public static IIOMetadata getMetaData (File file) throws IOException {
		IIOMetadata meta = null;
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		try {
		// Readers are ordered so that the CMYK JPEG reader, if installed, comes last.
		Iterator it = getImageReaders(iis);
		if (it.hasNext()) {
			ImageReader ir = (ImageReader) it.next();
			ir.setInput(iis);
			try {
				meta = ir.getImageMetadata(ir.getMinIndex());
			} catch (IOException ex) {
				// Some JPEG files make the reader fail with a message ending in "without prior
				// JFIF!"; only then is the file reread through a stream that supplies a JFIF
				// header. Any other IOException leaves the result null.
				if (ex.getMessage() != null && ex.getMessage().endsWith("without prior JFIF!")) {
					ImageInputStream retry = ImageIO.createImageInputStream(new PatchInputStream(new BufferedInputStream(new FileInputStream(file))));
					iis.close();
					iis = retry;
					ir.setInput(iis);
					meta = ir.getImageMetadata(ir.getMinIndex());
				}
			}
		}
		} finally {
			if (iis != null)
				iis.close();
		}
		return meta;
	}

	/**
	 * Determines if a file is supported in the album engine.
	 */
	public static boolean isFileSupported (File file) {
		if (file.isDirectory())
			return false;
		String extension = getExtensionOf(file);
		return classicTypes.contains(extension)
			 || imageIOTypes.contains(extension)
			 || sanselanTypes.contains(extension);
	}

	/**
	 * Determines if a file is a JPEG image, by its extension.
	 */
	public static boolean isJPEGImage (File file) {
		String ext = getExtensionOf(file);
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe");
	}

	/**
	 * Determines if a file is an AVIF image, by its extension.
	 */
	public static boolean isAVIFImage (File file) {
		return getExtensionOf(file).equals("avif");
	}

	/**
	 * Determines whether a file is listed in filetypes.xml as a media file.
	 */
	public static boolean isMediaFile (File file) {
		// Folders have an icon but are never media files, hence the directory check after the icon
		// lookup.
		boolean mediaFile = hasIcon(file);
		if (file.isDirectory())
			return false;
		return mediaFile;
	}
	/**
	 * Determines the category of a media file (Audio, Flash video, Other media),
	 * or null if the file has no icon.
	 */
	public static String getFileCategory (File f) {
		FileType type = (FileType) FileFilters.getOtherTypes().get(getExtensionOf(f));
		if (type != null) {
			return type.name;
		}
		return null;
	}
	/**
	 * Determines the FileType of a media file, or null
	 * if the file has no icon.
	 */
	public static FileType getFileType (File f) {
		return (FileType) FileFilters.getOtherTypes().get(getExtensionOf(f));
	}
	/**
	 * Determines if this file has an icon.
	 */
	public static boolean hasIcon (File file) {
		if (file.isDirectory())
			return true;
		// Images the engine can load directly never get a type icon, even when filetypes.xml lists
		// their extension.
		if (isFileSupported(file))
			return false;
		String ext = getExtensionOf(file);
		return getOtherTypes().containsKey(ext);
	}
	/**
	 * Gets an icon (a file object) for the specified file
	 * or null if the file is not a media file.
	 */
	public static File getIconFor (File f) {
		return getIconFor(f, null);
	}
	/**
	 * Gets an icon (a file object) for the specified file or null if the file is not a media file.
	 */
	public static File getIconFor (File f, AlbumBean engine) {
		Config c = Config.getConfig();
		String ext;
		if (f.isDirectory())
			ext = FOLDER_KEY;
		else
			ext = getExtensionOf(f);
		FileType ft = (FileType) getOtherTypes().get(ext);
		if (ft == null)
			return null;
		if (engine != null) {
			// An icon in the engine's resource directory takes precedence over the program's own
			// res folder.
			File iconFile = new File(engine.srcResDir, ft.icon);
			if (iconFile.exists())
				return iconFile;
		}
		return new File(c.progDir, "res/" + ft.icon);
	}
	/**
	 * Returns the extension in lowercase (without the dot).
	 */
	public static String getExtensionOf (File f) {
		if (f == null)
			throw new RuntimeException("File can't be null!");
		String name = f.getName();
		int dotIndex = name.lastIndexOf('.');
		// With no dot, the index is set so the substring is empty: "README" gives "". A trailing
		// dot ("a.") also gives "".
		if (dotIndex == -1)
			dotIndex = name.length() - 1;
		return name.substring(dotIndex + 1).toLowerCase();
	}

	private static BufferedImage ensureBuffered (Image img, int iw, int ih) {
		if (img instanceof BufferedImage)
			return (BufferedImage) img;
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_BGR);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	public static class BasicImageInfo {
		public int width, height;
		public String formatName;

		public Dimension getSize() {
			return new Dimension(width, height);
		}

		/**
		 * The orientation given by the image format itself; null, as the header readers used
		 * here give none (the EXIF orientation is read by {@link RotationSupport}).
		 */
		public Orientation getOrientation() {
			return null;
		}

		/**
		 * A camera RAW image: one whose format the LibRaw reader serves.
		 */
		public boolean isRaw() {
			return formatName != null && LibRawImageReaderSpi.isFormatSupported(formatName.toLowerCase());
		}
	}

	/**
	 * Get the image info through pure Java image readers
	 *
	 * @param file a GIF file
	 */
	private static ImageInfo getImageInfo (File file) throws IOException {
		ImageInfo ii = new ImageInfo();
		FileInputStream fis = new FileInputStream(file);
		try {
			ii.setCollectComments(false);
			ii.setInput(fis);
			// The stream is closed also when the check fails and the exception is thrown.
			if (! ii.check())
				throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
		} finally {
			fis.close();
		}
		return ii;
	}

	/**
	 * Get basic image info.
	 */
	public synchronized static BasicImageInfo getBasicImageInfo (final File f) throws IOException {
		try {
			BasicImageInfo info = new BasicImageInfo();
			String ext = IO.extensionOf(f).toLowerCase();
			// GIF dimensions come from the ImageInfo parser instead of ImageIO.
			if (ext.equals("gif")) {
				ImageInfo ii = getImageInfo(f);
				info.width = ii.getWidth();
				info.height = ii.getHeight();
				info.formatName = ii.getFormatName();
				return info;
			}

			if (! sanselanTypes.contains(ext)) {
				ImageInputStream iis = new FileImageInputStream(f);
				try {
				for (Iterator<ImageReader> it = ImageIO.getImageReaders(iis); it.hasNext();) {
					ImageReader reader = it.next();
					// The CMYK JPEG reader is not used for header info; if it is the only reader
					// the method ends with an unsupported-format IOException.
					if ("org.monte.media.jpeg.CMYKJPEGImageReader".equals(reader.getClass().getName())) {
						// Don't use this reader for header info
						continue;
					}
					// Seeking forward only and ignoring metadata keeps reading cheap, since only
					// width and height are needed.
					reader.setInput(iis, true, true);
					int minIndex = reader.getMinIndex();
					info.width = reader.getWidth(minIndex);
					info.height = reader.getHeight(minIndex);
					info.formatName = reader.getFormatName();
					reader.dispose();
					return info;
				}
				throw new IOException("Unsupported file format for " + f);
				} finally {
					iis.close();
				}
			} else {
				try {
					org.apache.sanselan.ImageInfo sImageInfo = Sanselan.getImageInfo(f);
					if (sImageInfo == null) throw new IOException("Unsupported file format for " + f);
					info.width = sImageInfo.getWidth();
					info.height = sImageInfo.getHeight();
					info.formatName = sImageInfo.getFormatName();
					return info;
				} catch (org.apache.sanselan.ImageReadException ex) {
					throw new IOException(ex);
				}
			}
		} catch (RuntimeException ex) {
			throw new RuntimeException("Unexpected error processing " + f, ex);
		}
	}

	/**
	 * Loads an image from file. If the file is of a file type that is not supported, the icon
	 * for that file type is loaded instead.
	 */
	public static BufferedImage loadImage (File file, final AlbumBean engine) throws IOException {
		// Files with the "thm" extension bypass the supported-type check and are loaded as they
		// are, with no icon substituted.
		if (! getExtensionOf(file).equals("thm")) {
			if (! isFileSupported(file)) {
				file = getIconFor(file, engine);
			}
		}
		return loadImage(file, STANDARD_SUBSAMPLING);
	}

	/**
	 * Loads an image from file.
	 */
	public static BufferedImage loadImage (File file) throws IOException {
		return loadImage(file, STANDARD_SUBSAMPLING);
	}

	private static Iterator<ImageReader> getImageReaders (Object iis) {
		List<ImageReader> readers = new ArrayList<ImageReader>();
		Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
		ImageReader cmykReader = null;
		while (it.hasNext()) {
			ImageReader r = it.next();
			// The CMYK JPEG reader is tried only after all other readers
			if ("org.monte.media.jpeg.CMYKJPEGImageReader".equals(r.getClass().getName())) {
				cmykReader = r;
			} else {
				readers.add(r);
			}
		}
		if (cmykReader != null) readers.add(cmykReader);
		return readers.iterator();
	}

	/**
	 * The readers for a stream, as by {@link #getImageReaders(Object)}; when none recognizes the
	 * content, the readers registered for the file extension.
	 */
	static Iterator<ImageReader> getImageReaders (String ext, ImageInputStream iis) {
		Iterator<ImageReader> it = getImageReaders(iis);
		return it.hasNext() ? it : ImageIO.getImageReadersBySuffix(ext);
	}

	/**
	 * Loads an image from file.
	 *
	 * @param subsampling the numer of pixels to be considered by the decoder for each pixel in the
	 * source image. A value of 1 means that every pixel of the source image is examined.
	 */
	public static BufferedImage loadImage (File file, int subsampling) throws IOException {
		BufferedImage im = doLoadImage(file, subsampling);
		if (! Config.getConfig().isUnifyColorModel())
			return im;
		int type = im.getType();
		// With unify-color-model on, every image except 3-byte BGR and 4-byte ABGR is redrawn into
		// one of those two types.
		switch (type) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				return im;
			default:
				return unifyColorModel(im);
		}
	}

	static BufferedImage unifyColorModel (BufferedImage img) {
		int iw = img.getWidth(), ih = img.getHeight();
		// Opaque images become TYPE_3BYTE_BGR, any with transparency TYPE_4BYTE_ABGR.
		int newType = img.getTransparency() == BufferedImage.OPAQUE ? 
			BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR;
		BufferedImage bi = new BufferedImage(iw, ih, newType);
		Graphics2D g = bi.createGraphics();
		if (Platform.isMac()) {
			// On Mac the source is drawn one pixel taller than the target; the extra row falls
			// outside the destination.
			g.drawImage(img, 0, 0, iw, ih + 1, null);
		} else {
			g.drawImage(img, 0, 0, null);
		}
		g.dispose();
		return bi;
	}

	/**
	 * Loads an image from file.
	 *
	 * @param subsampling the numer of pixels to be considered by the decoder for each pixel in the
	 * source image. A value of 1 means that every pixel of the source image is examined.
	 */
	private static BufferedImage doLoadImage (File file, int subsampling) throws IOException {
		ImageReader reader = null;
		ImageInputStream iis = null;
		try {
			String ext = IO.extensionOf(file).toLowerCase();
			if (sanselanTypes.contains(ext))
				return Sanselan.getBufferedImage(file);

			iis = ImageIO.createImageInputStream(file);

			for (Iterator<ImageReader> it = getImageReaders(iis); it.hasNext();) {
				try {
					reader = it.next();
					if (Config.getConfig().isDebugMode())
						System.out.println("Trying " + reader + " for " + file);
					// Each reader starts at the beginning of the stream, as one that failed may
					// have read part of it.
					iis.seek(0);
					reader.setInput(iis, false, true);

					ImageReadParam param = reader.getDefaultReadParam();
					// A subsampling of 2 reads every second pixel in each direction, so a
					// 4000x3000 source decodes to 2000x1500.
					param.setSourceSubsampling(subsampling, subsampling, 0, 0);
					Iterator i = reader.getImageTypes(0);
					// The first sRGB destination type offered is used; otherwise the reader's
					// default type applies.
					while (i.hasNext()) {
						ImageTypeSpecifier type = (ImageTypeSpecifier) i.next();
						if (type.getColorModel().getColorSpace().isCS_sRGB()) {
							param.setDestinationType(type);
							break;
						}
					}

					return reader.read(0, param);
				} catch (Exception ex) {
					// Hide
				}
			}
			try {
				// Fall back on the classic loader, looked up by name
				Class c = Class.forName("se.dradedex.util.ClassicFileFilters");
				Method m = c.getMethod("classicLoad", new Class[] {File.class});
				return (BufferedImage) m.invoke(null, new Object[] {file});
			} catch (Throwable t) {
				throw new IOException("No suitable image reader found for " + file, t);
			}
		} catch (org.apache.sanselan.ImageReadException ex) {
			throw new IOException(ex);
		} finally {
			if (reader != null)
				reader.dispose();
			if (iis != null)
				iis.close();
		}
	}

	/**
	 * Calculates the subsampling to use when loading this picture, if any.
	 *
	 * @return  The subsampling to use, with 1 being normal (no subsampling).
	 * Cannot be lower than 1.
	 */
	public static int calculateSubsamplingByScale (
		final File file, final Dimension imageDim
	) throws IOException {
		return calculateSubsamplingByScale(file, imageDim, STANDARD_SCALE_MODIFIER);
	}

	/**
	 * Calculates the subsampling to use when loading this picture, if any.
	 *
	 * @return  The subsampling to use, with 1 being normal (no subsampling).
	 * Cannot be lower than 1.
	 */
	public static int calculateSubsamplingByScale (
		final File file, final Dimension imageDim, final int scaleModifier
		// The image should normally not be much larger than necessary; the
		// Graphics2D methods require some extra size
	) throws IOException {

		// A "subsampling" system property overrides the calculation and is returned unchecked; a
		// non-numeric value throws NumberFormatException.
		if (System.getProperty("subsampling") != null) {
			return Integer.parseInt(System.getProperty("subsampling"));
		} else {
			final BasicImageInfo info = getBasicImageInfo(file);
			// Integer division per axis, smaller ratio wins, then the modifier is subtracted:
			// 4000x3000 into 1000x1000 gives min(4,3)=3, minus 1 = 2. The result is never below 1;
			// a zero target dimension throws ArithmeticException.
			int scale = Math.min(
				info.width / imageDim.width, info.height / imageDim.height
			);
			scale -= scaleModifier;
			if (scale < 1) scale = 1;
			return scale;
		}
	}

	/**
	 * Built lazily on first call and cached, under the class lock, so no caller sees it before it is
	 * filled. On a read or parse error the map keeps whatever entries were added before the failure
	 * and is not retried.
	 */
	static synchronized Map getOtherTypes () {
		if (otherTypes != null)
			return otherTypes;
		otherTypes = new HashMap<String, FileType>();
		try {
			Config c = Config.getConfig();
			String content = IO.readTextFile(new File(c.progDir, "system/filetypes.xml"));

			// Strip comments
			content = Elements.stripComments(content);

			// Find root element
			Element root, type;
			String docrest = content;
			root = Elements.getElementByName("filetypes", docrest, false);
			// The folder icon comes from the root element's foldericon attribute, defaulting to
			// "folder.png".
			if (root != null)
				otherTypes.put(FOLDER_KEY,
						new FileType("Folder", root.getAttribute("foldericon", "folder.png"), null));
			// Traverse sub elements
			while ((type = Elements.getElementByName("type", docrest, false)) != null) {
				FileType ft = new FileType(type.getAttribute("name"),
											type.getAttribute("icon"), type.getAttribute("mimeType"));
				// Get the extensions
				Element ext;
				String extrest = type.getContent();
				while ((ext = Elements.getElementByName("ext", extrest, false)) != null) {
					// A later type listing the same extension replaces the earlier mapping.
					otherTypes.put(ext.getContent(), ft);
					extrest = ext.getPostElement();
				}
				// Parsing continues after the current element, so each type element is visited
				// once.
				docrest = type.getPostElement();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
		return otherTypes;
	}


	private static boolean replaceSOFMarker (IIOMetadata meta, Node sof)
		throws IIOInvalidTreeException
	{
		String format = meta.getNativeMetadataFormatName();
		Node root = meta.getAsTree(format);
		// A deep copy is kept so the metadata can be restored if the edited tree is rejected.
		Node backup = root.cloneNode(true);
		Node markerSequence = lookupNode(root, "markerSequence");
		// Returns false, changing nothing, when the metadata has no marker sequence.
		if (markerSequence == null) return false;
		Node sofOld = lookupNode(markerSequence, "sof");
		if (sofOld != null) markerSequence.removeChild(sofOld);
		markerSequence.appendChild(sof);
		try {
			meta.setFromTree(format, root);
			return true;
		} catch (IIOInvalidTreeException e) {
			meta.setFromTree(format, backup);
			return false;
		}
	}

	private static Node lookupNode (IIOMetadata meta, String name) {
		String format = meta.getNativeMetadataFormatName();
		Node root = meta.getAsTree(format);
		return lookupNode(root, name);
	}

	/**
	 * Depth-first search over children, then following siblings; returns the first node with the
	 * given name, or null.
	 */
	private static Node lookupNode (Node n, String name) {
		if (n == null) return null;
		if (name.equals(n.getNodeName())) return n;
		Node res = lookupNode(n.getFirstChild(), name);
		if (res != null) return res;
		return lookupNode(n.getNextSibling(), name);
	}


	/**
	 * Stream that inserts a JFIF header after the first two bytes of the underlying stream,
	 * for JPEG files whose JFIF header is missing.
	 */
	private static class PatchInputStream extends FilterInputStream {

		private static final int[] JFIF = {0xFF, 0xE0, 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x00,
								0x00, 0x01, 0x00, 0x01, 0x00, 0x00};
		int position = 0;

		public PatchInputStream (InputStream in) {
			super(in);
		}

		public int read () throws IOException {
			int result;
			// The first two bytes come from the underlying stream, then the fixed header bytes are
			// inserted, then the rest of the stream follows; later stream bytes shift by the
			// header length.
			if (position < 2) {
				result = in.read();
			} else if (position < 2 + JFIF.length) {
				result = JFIF[position - 2];
			} else {
				result = in.read();
			}

			position++;

			return result;
		}

		/**
		 * Reads byte by byte through read() so inserted bytes stay in position; returns -1 only
		 * when nothing was read before end of stream.
		 */
		public int read (byte[] b, int off, int len) throws IOException {
			int max = off + len;
			int bytesread = 0;
			for (int i = off; i < max; i++) {
				int bi = read();
				if (bi != -1) {
					b[i] = (byte) bi;
					bytesread++;
				} else {
					if (bytesread == 0)
						bytesread = -1;
					break;
				}
			}
			return bytesread;
		}
	}
}
