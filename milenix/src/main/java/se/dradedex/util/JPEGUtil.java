/*
 * Reads the first APP1 segment of a JPEG with metadata-extractor's segment reader and cuts an
 * embedded thumbnail out of it by offset and length.
 */
package se.dradedex.util;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.imaging.jpeg.JpegSegmentType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.ImageIcon;

public class JPEGUtil {
  /**
   * Skips the six-byte Exif identifier at the start of APP1, so offsets count from the TIFF
   * header.
   */
  private static final int TIFF_HEADER_START_OFFSET = 6;

  public static byte[] getApp1Segment(final File jpegFile) throws IOException {
    try {
      // The first APP1 segment, without its marker and length
      final byte[] app1 = JpegSegmentReader.readSegments(jpegFile, Collections.singleton(JpegSegmentType.APP1))
          .getSegment(JpegSegmentType.APP1);
      if (app1 == null)
        throw new IOException("No APP1 segment found in file " + jpegFile); 
      return app1;
    } catch (JpegProcessingException ex) {
      throw new IOException(ex);
    }
  }

  public static ImageIcon getEmbeddedThumbnail(final File jpegFile, final int offset, final int len) throws IOException {
    final byte[] app1Segment = getApp1Segment(jpegFile);
    // For example, offset 100 and length 5000 copy bytes 106 up to, but not including, 5106. An
    // end past the segment is padded with zeros by copyOfRange.
    final byte[] rawImage = Arrays.copyOfRange(app1Segment, TIFF_HEADER_START_OFFSET + offset, TIFF_HEADER_START_OFFSET + offset + len);
    return new ImageIcon(rawImage);
  }
}
