/*
 * Stand-in for the old com.sun JPEG codec (it left the JDK long ago): a JPEG decoder of one
 * stream.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {

	BufferedImage decodeAsBufferedImage() throws IOException;

	JPEGDecodeParam getJPEGDecodeParam();
}
