/*
 * Stand-in for the native AVIF image codec (a libavif wrapper for ImageIO), which no registry
 * serves. It cannot run here: SafeAvif reports the codec as not started, so AVIF is not offered
 * and the program reads and writes JPEG, PNG, GIF, BMP, TIFF and WEBP as before.
 */
package net.milenix.avif;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

public class AVIFImageReaderSpi extends ImageReaderSpi {

	/**
	 * Not registered with ImageIO; it decodes nothing.
	 */
	@Override
	public boolean canDecodeInput(Object source) {
		return false;
	}

	@Override
	public ImageReader createReaderInstance(Object extension) throws IOException {
		throw new IOException("The AVIF codec is unavailable");
	}

	@Override
	public String getDescription(Locale locale) {
		return "AVIF reader (unavailable)";
	}
}
