package se.dradedex.util;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Image loading using the com.sun JPEG codec.
 */
class ClassicFileFilters {

  /**
   * Classic way of loading an image.
   */
  public static BufferedImage classicLoad(File file) throws IOException {
    // Declared outside the try so finally can close a stream even when decoding throws.
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
      BufferedImage img = decoder.decodeAsBufferedImage();
      JPEGDecodeParam p = decoder.getJPEGDecodeParam();
      // Closed early, so the finally block closes it again on the success path as well.
      in.close();

      // Discard images not stored in an RGB based color model (color ids 3 and 2)
      if (p.getEncodedColorID() != 3 &&
          p.getEncodedColorID() != 2) {
        throw new ImageFormatException("Image must be stored in RGB color model");
      }
      return img;
    } finally {
      if (in != null)
        in.close();
    }
  }

}
