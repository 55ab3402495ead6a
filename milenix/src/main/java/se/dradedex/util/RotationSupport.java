package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

/**
 * Reads and writes the EXIF orientation of image files and turns images to match it.
 * Orientation values are the EXIF ones: 1 normal, 3 upside down, 6 shown turned a quarter
 * clockwise, 8 shown turned a quarter counter-clockwise (2, 4, 5 and 7 are the mirrored forms).
 */
public class RotationSupport {

	/**
	 * The EXIF orientation of the metadata, 1 (normal) when it has none.
	 */
	public static int getOrientation(Metadata metadata) {
		if (metadata != null) {
			for (Directory dir : metadata.getDirectories()) {
				if (dir instanceof ExifIFD0Directory && dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
					try {
						return dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
					} catch (MetadataException ex) {
						// Unreadable value: normal
					}
				}
			}
		}
		return 1;
	}

	/**
	 * The EXIF orientation of an image file, 1 (normal) when it has none.
	 *
	 * @throws IOException if the file's metadata can't be read
	 */
	public static int getOrientation(File file) throws IOException {
		try {
			return getOrientation(ImageMetadataReader.readMetadata(file));
		} catch (ImageProcessingException | RuntimeException ex) {
			throw new IOException("Can't read metadata of " + file, ex);
		}
	}

	/**
	 * The name of the file's orientation: "normal", "left", "right" or "upsideDown"; "normal" when
	 * it can't be read.
	 */
	public static String getOrientationAsString(File file) {
		try {
			Orientation o = Orientation.fromValue(getOrientation(file));
			if (o != null)
				return o.toString();
		} catch (IOException ex) {
			// No metadata: normal
		}
		return Orientation.normal.toString();
	}

	/**
	 * Writes the EXIF orientation into a JPEG file, keeping the image data and the other metadata.
	 *
	 * @throws IOException if the file is no JPEG file or can't be rewritten
	 */
	public static void setOrientation(int orientation, File file) throws IOException {
		try {
			TiffOutputSet outputSet = null;
			IImageMetadata metadata = Sanselan.getMetadata(file);
			if (metadata instanceof JpegImageMetadata) {
				TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
				if (exif != null)
					outputSet = exif.getOutputSet();
			} else if (metadata != null) {
				throw new IOException("Not a JPEG file: " + file);
			}
			if (outputSet == null)
				outputSet = new TiffOutputSet();
			TiffOutputDirectory root = outputSet.getOrCreateRootDirectory();
			root.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
			root.add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, outputSet.byteOrder,
					Integer.valueOf(orientation)));
			byte[] bytes = IO.readBytes(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 1024);
			try {
				new ExifRewriter().updateExifMetadataLossless(bytes, out, outputSet);
			} catch (ImageWriteException ex) {
				// The existing EXIF block can't be kept in place: write it anew
				out.reset();
				new ExifRewriter().updateExifMetadataLossy(bytes, out, outputSet);
			}
			IO.writeBytes(out.toByteArray(), file);
		} catch (ImageReadException | ImageWriteException | RuntimeException ex) {
			throw new IOException("Can't write the orientation of " + file, ex);
		}
	}

	/**
	 * Turns an image to how it should be shown, by the orientation of file.
	 */
	public static BufferedImage adjustOrientation(BufferedImage bi, File file) {
		try {
			return adjustOrientation(bi, getOrientation(file));
		} catch (IOException ex) {
			return bi;
		}
	}

	public static ImageIcon adjustOrientation(ImageIcon ii, File file) {
		int orientation;
		try {
			orientation = getOrientation(file);
		} catch (IOException ex) {
			return ii;
		}
		if (orientation <= 1 || orientation > 8)
			return ii;
		BufferedImage bi = createBufferedImage(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
		return new ImageIcon(adjustOrientation(bi, orientation));
	}

	/**
	 * @param orientation "normal", "left", "right" or "upsideDown"; anything else leaves the image
	 * as it is
	 */
	public static BufferedImage adjustOrientation(BufferedImage bi, String orientation) {
		if (orientation == null)
			return bi;
		try {
			return adjustOrientation(bi, Orientation.valueOf(orientation));
		} catch (IllegalArgumentException ex) {
			return bi;
		}
	}

	public static BufferedImage adjustOrientation(BufferedImage bi, Orientation orientation) {
		return orientation == null ? bi : adjustOrientation(bi, orientation.getValue());
	}

	/**
	 * Turns (and for 2, 4, 5 and 7 mirrors) an image by an EXIF orientation value; 1 and unknown
	 * values return the image itself.
	 */
	public static BufferedImage adjustOrientation(BufferedImage bi, int orientation) {
		if (orientation <= 1 || orientation > 8)
			return bi;
		int w = bi.getWidth(), h = bi.getHeight();
		boolean swap = orientation >= 5;
		AffineTransform t = new AffineTransform();
		switch (orientation) {
			case 2: t.translate(w, 0); t.scale(-1, 1); break;
			case 3: t.translate(w, h); t.rotate(Math.PI); break;
			case 4: t.translate(0, h); t.scale(1, -1); break;
			case 5: t.rotate(Math.PI / 2); t.scale(1, -1); break;
			case 6: t.translate(h, 0); t.rotate(Math.PI / 2); break;
			case 7: t.scale(-1, 1); t.translate(-h, 0); t.translate(0, w); t.rotate(3 * Math.PI / 2); break;
			case 8: t.translate(0, w); t.rotate(3 * Math.PI / 2); break;
		}
		int type = bi.getType() == BufferedImage.TYPE_CUSTOM ? (bi.getColorModel().hasAlpha()
				? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB) : bi.getType();
		BufferedImage out;
		if (type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY)
			out = new BufferedImage(swap ? h : w, swap ? w : h, type, (java.awt.image.IndexColorModel) bi.getColorModel());
		else
			out = new BufferedImage(swap ? h : w, swap ? w : h, type);
		Graphics2D g = out.createGraphics();
		g.drawImage(bi, t, null);
		g.dispose();
		return out;
	}

	/**
	 * Draws an image into a new ARGB image of the given size.
	 */
	public static BufferedImage createBufferedImage(Image image, int width, int height) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
