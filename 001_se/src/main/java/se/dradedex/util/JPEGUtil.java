package se.dradedex.util;

import com.drew.imaging.jpeg.JpegSegmentType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

public class JPEGUtil {
  private static final int TIFF_HEADER_START_OFFSET = 6;

  public static byte[] getApp1Segment(final File jpegFile) throws IOException {
    JpegFile jf = null;
    try {
      jf = new JpegFile(jpegFile);
      Segment s;
      // Walks the segment list until the first APP1; with no APP1 the walk ends at null.
      for (s = jf.getFirstSegment(); s != null && s.getId() != JpegSegmentType.APP1.byteValue; s = s.getNextSegment()); 
      if (s == null)
        throw new IOException("No APP1 segment found in file " + jpegFile); 
      final APP1Segment app1 = new APP1Segment(s);
      return app1.data;
    } finally {
      if (jf != null)
        jf.close(); 
    } 
  }

  public static ImageIcon getEmbeddedThumbnail(final File jpegFile, final int offset, final int len) throws IOException {
    final byte[] app1Segment = getApp1Segment(jpegFile);
    // The offset is counted from the TIFF header, which starts 6 bytes into APP1 after the "Exif"
    // identifier and two padding bytes. For example, offset 100 with len 50 copies bytes 106 to
    // 155.
    final byte[] rawImage = Arrays.copyOfRange(app1Segment, 6 + offset, 6 + offset + len);
    return new ImageIcon(rawImage);
  }
}
