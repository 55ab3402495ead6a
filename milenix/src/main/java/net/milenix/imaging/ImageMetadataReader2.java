/*
 * Reads image metadata into a metadata-extractor Metadata. For AVIF files, once the AVIF support
 * reports it has started, the metadata comes from EXIF and XMP byte arrays that FileFilters
 * provides. Other files, and AVIF files when that support has not started, go to the library's own
 * ImageMetadataReader.
 */
package net.milenix.imaging;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMetaFactory;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.tiff.TiffReader;
import com.drew.lang.ByteArrayReader;
import com.drew.lang.annotations.NotNull;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifTiffHandler;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import net.milenix.avif.SafeAvif;
import net.milenix.image.ImageMetadata;

import se.dradedex.milenix.MileNix;
import se.dradedex.util.FileFilters;

public class ImageMetadataReader2 {

    @NotNull
    public static Metadata readMetadata( @NotNull File file) throws ImageProcessingException, IOException {
        if (FileFilters.isAVIFImage(file) && SafeAvif.isInitiatedOk()) {
            // Starts empty, so an AVIF file without metadata gives a Metadata with no directories
            // rather than null.
            Metadata md = new Metadata();

            ImageMetadata meta = ( ImageMetadata) FileFilters.getMetaData( file);
            if (meta != null) {
                if (meta.getEXIF() != null) {
                    ByteArrayReader reader = new ByteArrayReader(meta.getEXIF());
                    // The EXIF bytes are parsed as a TIFF structure starting at offset 0 of the
                    // array.
                    new TiffReader().processTiff(reader, new ExifTiffHandler(md, false), 0);
                }
                if (meta.getXmp() != null) {
                    // A temporary directory holds the parsed XMP, which is then copied into the
                    // directory that the result owns.
                    XmpDirectory xmpDir = new XmpDirectory();
                    try {
                        xmpDir.setXMPMeta(XMPMetaFactory.parseFromBuffer(meta.getXmp()));
                        md.getOrCreateDirectory(XmpDirectory.class).setXMPMeta(xmpDir.getXMPMeta());
                    } catch (XMPException ex) {
                        // An unreadable XMP block is printed only at FINE logging; the EXIF data
                        // already read is still returned.
                        if (MileNix.logger.isLoggable( Level.FINE)) {
                            System.err.println("Error parsing xmp data from file " + file + ": " + ex);
                        }
                    }
                }
            }
            return md;
        } else {
            return ImageMetadataReader.readMetadata(file);
        }
    }
}
