/*
 * Builds a one-line text summary of a photo, with parts separated by a caller-given delimiter. It
 * starts with the file name, camera date, pixel size and file size. When EXIF data allows, it adds
 * camera make and model, Nikon lens, focal length, exposure and white balance. The EXIF part reads
 * the IFD0 and main sub-IFD directories through metadata-extractor descriptors, and
 * ImageInfoFormatter supplies the 35 mm equivalent focal length.
 */
package se.dradedex.milenix;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.makernotes.NikonType2MakernoteDirectory;

import java.awt.Dimension;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.util.FileFilters;

public class CameraMetadataPrinter {

    /**
     * At most two decimals with no trailing zeros, so 2.50 prints as 2.5.
     */
    private static DecimalFormat twoDec = new DecimalFormat("0.##");
    /**
     * Holds the metadata of the latest printMetadata call, which sets it before use.
     */
    private ImageInfoFormatter formatter = new ImageInfoFormatter();

    // The sub-IFD directory of the metadata, as a list of none or one
    private static List<ExifSubIFDDirectory> subIFDs(Metadata meta) {
        return meta.containsDirectory(ExifSubIFDDirectory.class) ? Collections.singletonList(meta.getDirectory(ExifSubIFDDirectory.class)) : Collections.<ExifSubIFDDirectory>emptyList();
    }

    // Get the first non-thumbnail sub-directory
    private static ExifSubIFDDirectory getMainSubIFDDirectory(Metadata meta) {
        for (ExifSubIFDDirectory dir : subIFDs(meta)) {
            if (!dir.containsTag(ExifSubIFDDirectory.TAG_NEW_SUBFILE_TYPE)) {
                // Original non-thumbnail image
                return dir;
            }
        }
        return null;
    }

    /**
     * Uses the EXIF image width and height tags when present, else the thumbnail tags, else null;
     * a tag that cannot be read as an int raises MetadataException.
     */
    private static Dimension getImageDim(Metadata meta) throws MetadataException {
        for (ExifSubIFDDirectory dir : subIFDs(meta)) {
            if (dir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)) {
                return new Dimension(dir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH),
                        dir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT));
            } else if (dir.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_IMAGE_WIDTH)) {
                return new Dimension(dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_IMAGE_WIDTH),
                        dir.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_IMAGE_HEIGHT));
            }
        }
        return null;
    }

    /**
     * Returns an empty string for null. Without image info the pixel size is left out. Without
     * metadata, or when IFD0 lacks a model tag, only the name, date and size part is returned. A
     * MetadataException replaces the whole result with an error text.
     */
    public String printMetadata(AlbumObject ao, String delim) {
        if (ao == null) {
            return "";
        }

        FileFilters.BasicImageInfo ii = null;
        try {
            ii = ao.getImageInfo();
        } catch (IOException ex) {
        }

        Metadata meta = ao.getMetadata().getMetadata();
        formatter.setMetadata(meta);
        StringBuilder buf = new StringBuilder();
        buf.append(ao.getName()).append(delim);
        buf.append(Config.getConfig().getDateFormatter().format(ao.getMetadata().getCameraDate()) +  delim);
        if (ii != null) {
            // Pixel size is joined to the file size by " - ", as in "(4000 x 3000) - 2.5 MB".
            buf.append("(").append(ii.width).append(" x ").append(ii.height).append(") - ");
        }
        // Bytes to megabytes: 2621440 / 1024 / 1024 = 2.5, printed as "2.5 MB".
        buf.append(twoDec.format(ao.getFile().length() / 1024F / 1024F)).append(" MB").append(delim);

        ExifIFD0Directory ifd0Dir = null;
        if (meta != null) {
            if (meta.containsDirectory(ExifIFD0Directory.class)) {
                ifd0Dir = meta.getDirectory(ExifIFD0Directory.class);
                // A camera without a model tag gets only the basic part.
                if (!ifd0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {
                    return buf.toString();
                }
            }
            ExifSubIFDDirectory dir = getMainSubIFDDirectory(meta);
            if (dir != null && ifd0Dir != null) {
                ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(dir);
                // Camera settings are printed only when both the sub-IFD and IFD0 directories exist.
                ExifIFD0Descriptor ifd0Desc = new ExifIFD0Descriptor(ifd0Dir);
                try {
                    buf.append(ifd0Desc.getDescription(ExifIFD0Directory.TAG_MAKE)).append(" - ").
                            append(ifd0Desc.getDescription(ExifIFD0Directory.TAG_MODEL)).append(delim);
                    // Lens and camera white balance come from the Nikon Type 2 maker note, only
                    // when that directory exists.
                    Directory nikon = null;
                    if (meta.containsDirectory(NikonType2MakernoteDirectory.class)) {
                        nikon = meta.getDirectory(NikonType2MakernoteDirectory.class);
                    }
                    if (nikon != null) {
                        buf.append(nikon.getDescription(NikonType2MakernoteDirectory.TAG_LENS)).append(delim);
                    }
                    // Focal length
                    buf.append(desc.getFocalLengthDescription());
                    // The 35 mm equivalent, when the formatter gives one, is added after the focal
                    // length as " (∼value)".
                    String focalLength35mm = formatter.format35mmEq(ifd0Dir, dir);
                    if (focalLength35mm != null) {
                        buf.append(" (")
                                .append("\u223c").append(focalLength35mm).append(")");
                    }
                    buf.append(delim);
                    // Exposure mode, iso and exposure bias
                    buf.append(optional(desc.getExposureModeDescription()))
                            .append(" (ISO ").append(desc.getIsoEquivalentDescription()).append(")")
                            .append(optional(desc.getExposureBiasDescription(), " - ")).append(delim);
                    // Exposure time, aperture
                    buf.append(desc.getExposureTimeDescription()).append(" - ").append(desc.getFNumberDescription()).append(delim);
                    // White balance
                    buf.append(dir.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE));

                    // Nikon's white balance text is stripped of surrounding whitespace and added
                    // in parentheses after the standard white balance mode.
                    if (nikon != null) {
                        buf.append(" (").append(nikon.getDescription(NikonType2MakernoteDirectory.TAG_CAMERA_WHITE_BALANCE).strip()).append(")");
                    }
                } catch (MetadataException ex) {
                    // On failure the error goes to standard error and the partial summary is
                    // discarded.
                    System.err.println(ex);
                    return "Error extracting metadata";
                }
            }
        }
        return buf.toString();
    }

    /**
     * null becomes an empty string.
     */
    private static String optional(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Prefixes delim only when s is present: optional("+1 EV", " - ") gives " - +1 EV", and null
     * gives "".
     */
    private static String optional(String s, String delim) {
        return (s == null) ? "" : delim + s;
    }
}
