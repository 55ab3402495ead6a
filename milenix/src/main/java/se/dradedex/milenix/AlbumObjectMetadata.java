/*
 * Reads a file's JPEG metadata with the metadata-extractor library and takes the original capture
 * time from its EXIF sub-directory, kept in milliseconds for getCameraDate.
 */
package se.dradedex.milenix;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import se.dradedex.imaging.exif.ImageInfoFormatter;

public class AlbumObjectMetadata implements Serializable {
	
	Metadata metadata;
	long cameraDate;
	
	public AlbumObjectMetadata(File file) throws IOException {
		// For a folder, a non-JPEG file, a missing tag or an unparsable date, cameraDate stays 0.
		// For a folder or a non-JPEG file, metadata stays null.
		if (file.isFile()) {
			try {
				metadata = JpegMetadataReader.readMetadata(file);
				if (metadata.containsDirectory(ExifSubIFDDirectory.class)) {
					Directory exifDirectory = metadata.getDirectory (ExifSubIFDDirectory.class);
					String sDate = exifDirectory.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
					if (sDate != null) {
						Date cd = ImageInfoFormatter.parseExifDate(sDate);
						if (cd != null) {
							cameraDate = cd.getTime();
						}
					}
				}
			} catch (JpegProcessingException ex) {
				// The file wasn't a JPEG, we can't retrieve any metadata
			}
		}
	}

	public long getCameraDate() {
		return cameraDate;
	}

	public com.drew.metadata.Metadata getMetadata() {
		return metadata;
	}
}
