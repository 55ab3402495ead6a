/*
 * Returns a file's XMP packet as a string: commons-imaging reads non-AVIF files, while for AVIF
 * files the stored XMP bytes are decoded as UTF-8, with null when there are none.
 */
package net.milenix.imaging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import net.milenix.image.ImageMetadata;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.ImagingException;

import se.dradedex.util.FileFilters;

public class Imaging2  {

    public static String getXmpXml( File file) throws ImagingException, IOException {
        if (!FileFilters.isAVIFImage(file)) {
            return Imaging.getXmpXml(file);
        } else {
            ImageMetadata meta = (ImageMetadata) FileFilters.getMetaData(file);
            if (meta != null && meta.getXmp() != null) {
                return new String(meta.getXmp(), Charset.forName("UTF8"));
            }
        }
        return null;
    }
}
