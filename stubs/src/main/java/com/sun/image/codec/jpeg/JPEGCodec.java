/*
 * Stand-in for the old com.sun JPEG codec (it left the JDK long ago), handing on to the JPEG
 * reader of javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes through javax.imageio's first JPEG reader; the colour ID is the decoded image's
 * component count, unlike the old codec's encoded colour space.
 */
public class JPEGCodec {

	private JPEGCodec() {
	}

	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return new JPEGImageDecoder() {
			private int colorID;

			@Override
			public BufferedImage decodeAsBufferedImage() throws IOException {
				Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
				if (!readers.hasNext()) {
					throw new ImageFormatException("No JPEG reader");
				}
				ImageReader reader = readers.next();
				try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
					reader.setInput(iis);
					BufferedImage image = reader.read(0);
					colorID = image.getColorModel().getNumComponents();
					return image;
				} finally {
					reader.dispose();
				}
			}

			@Override
			public JPEGDecodeParam getJPEGDecodeParam() {
				return () -> colorID;
			}
		};
	}
}
