/*
 * Stand-in for the native LibRaw camera RAW reader for ImageIO, which no registry serves. It
 * cannot run here: no RAW format is reported as supported, so RAW files are read through their
 * embedded previews or not at all, as without the reader. The read parameters remain, so that
 * the RAW settings can still be edited and stored.
 */
package net.milenix.jlibraw;

public class LibRawImageReaderSpi {

	/**
	 * Whether the native reader decodes files with this extension; never here.
	 */
	public static boolean isFormatSupported(String extension) {
		return false;
	}
}
