/*
 * Stand-in for the native AVIF image codec (a libavif wrapper for ImageIO), which no registry
 * serves. It cannot run here: SafeAvif reports the codec as not started, so AVIF is not offered
 * and the program reads and writes JPEG, PNG, GIF, BMP, TIFF and WEBP as before.
 */
package net.milenix.avif;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

public class AVIFImageWriterSpi extends ImageWriterSpi {

	/**
	 * Not registered with ImageIO; it encodes nothing.
	 */
	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {
		return false;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) throws IOException {
		throw new IOException("The AVIF codec is unavailable");
	}

	@Override
	public String getDescription(Locale locale) {
		return "AVIF writer (unavailable)";
	}
}
