package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;

import javax.swing.ImageIcon;

import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;

/**
 * Rotation support for album objects, falling back to the object's stored
 * properties when the orientation can't be read from or written to the file.
 */
public class GenericRotationSupport extends RotationSupport {

	public static ImageIcon adjustOrientation(ImageIcon ii, AlbumObject ao) {
		BufferedImage bi = createBufferedImage(ii.getImage(), ii.getIconWidth(),
				ii.getIconHeight());
		bi = adjustOrientation(bi, ao.getOrientation());
		return new ImageIcon(bi);
	}

	public static BufferedImage adjustOrientation(BufferedImage bi, AlbumObject ao) {
		return RotationSupport.adjustOrientation(bi, ao.getOrientation());
	}
	
	public static Orientation getOrientation(AlbumObject ao) {
		try {
			if (!FileFilters.isJPEGImage(ao.getFile()))
				throw new IOException("Not a JPEG file");
			// The orientation is read from the JPEG file when possible. Non-JPEG files, or JPEG
			// files without an orientation tag, fall back to the stored properties, then the video
			// rep, then the image info, and finally to normal.
			Orientation o = Orientation.fromValue(RotationSupport.getOrientation(ao.getFile()));
			if (o == null)
				throw new IOException("Orientation tag not found");
			return o;
		} catch (IOException ex) {
			AlbumObjectProperties props = ao.getProperties();
			Orientation o = (Orientation)props.get("orientation");
			try {
				if (o == null && ao.getCategory() == Category.video) {
					ao.getRepresentingImageFile(); // Will get the rep file if needed
					o = (Orientation)props.get("orientation"); // Now it has been acquired from video file
				}
				if (o == null) {
					FileFilters.BasicImageInfo ii = ao.getImageInfo();
					if (ii.getOrientation() != null) {
						o = Orientation.fromValue(ii.getOrientation().getExifValue());
					}
				}
			} catch (ClassCastException e) {
				// NOP
			} catch (IOException e) {
				// NOP
			}
			return o != null ? o : Orientation.normal;
		}
	}

	public static String getOrientationAsString(AlbumObject ao) {
		return getOrientation(ao).toString();
	}

	public static void setOrientation(Orientation orientation, AlbumObject ao) throws IOException {
		try {
			RotationSupport.setOrientation(orientation.getValue(), ao.getFile());
		} catch (IOException ex) {
			AlbumObjectProperties props = ao.getProperties();
			props.put("orientation", orientation);
			props.store(false);
	        ao.getFile().setLastModified(new Date().getTime()); // Make sure album knows we changed the orientation of the file
		}
	}

}
