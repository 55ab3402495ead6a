package se.dradedex.milenix;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import java.awt.Dimension;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;

/**
 * The ThumbnailFileView shows thumbnails in file dialogs.
 */
public class ThumbnailFileView extends FileView {
	private File lastFile;
	private AlbumObject lastAlbumObject;
	private final AlbumObjectFactory factory;
    private FileSystemView fsv = FileSystemView.getFileSystemView();
    private Dimension thumbDim;

	/**
	 * Construct a new ThumbnailFileView
	 */
    public ThumbnailFileView() {
    	if (Platform.isMac()) {
    		thumbDim = new Dimension(24, 24);
    	} else {
	    	thumbDim = new Dimension(42, 42);
    	}
		factory = new AlbumObjectFactory(MileNixContext.getInstance().getEngine());
		factory.setCacheThumbnails(false);
    }

    /** Return the icon for this File, or null if this File's icon
     * is not known.
     * @exception NullPointerException if <code>f</code> is
     * <code>null</code>
     * @return An icon for this file, or <code>null</code>.
     * @param f the abstract pathname of this file
     */
    @Override
    public Icon getIcon(File f) {
		// Folders, drives and computer nodes keep the platform icon; only plain files are probed
		// for an embedded thumbnail.
		if (f.isDirectory() || fsv.isDrive(f) || fsv.isComputerNode(f)) {
			// Default for folders
			return super.getIcon(f);
		}
		Icon icon = getThumbnail(f);
		if (icon != null) {
			return icon;
		}
    	// Default for other files
    	return super.getIcon(f);
    }

	/**
	 * Only the EXIF thumbnail embedded in a JPEG is read, never the full image. Any failure,
	 * including a non-JPEG file or a missing thumbnail tag, returns null so getIcon falls back to
	 * the default icon.
	 */
	private Icon getThumbnail(File f) {
		// Get EXIF thumbnail
		try {
			Metadata imageInfo = JpegMetadataReader.readMetadata(f);
			if (!imageInfo.containsDirectory(ExifThumbnailDirectory.class)) {
				return null;
			}
			ExifThumbnailDirectory dir = imageInfo.getDirectory(ExifThumbnailDirectory.class);
			byte[] rawImage = dir.getThumbnailData();
			ImageIcon ii = new ImageIcon(rawImage);
			// The thumbnail is scaled to fit thumbDim first, then turned to match the file's
			// orientation.
			return RotationSupport.adjustOrientation(AlbumObjectImpl.scaleToFit(ii, thumbDim, false), f);
		} catch (JpegProcessingException ex) {
			// Not a readable JPEG file
			return null;
		} catch (Throwable t) {
			// Just ignore
			return null;
		}
	}
	
	@Override
	public Boolean isTraversable(File f) {
		// This never returns null, so the chooser never falls back to its own answer; only real
		// directories can be entered.
		return Boolean.valueOf(f.isDirectory());
	}
	
	private AlbumObject getAlbumObject(File f) {
		if (f.equals(lastFile)) {
			return lastAlbumObject;
		}
		lastAlbumObject = factory.createInstance(f);
		lastFile = f;
		return lastAlbumObject;
	}

}
