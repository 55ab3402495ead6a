/*
 * Stand-in for the native AVIF image codec (a libavif wrapper for ImageIO), which no registry
 * serves. It cannot run here: SafeAvif reports the codec as not started, so AVIF is not offered
 * and the program reads and writes JPEG, PNG, GIF, BMP, TIFF and WEBP as before.
 */
package net.milenix.avif;

import net.milenix.image.ImageMetadata;

public class AVIFMetadata extends ImageMetadata {

	public AVIFMetadata() {
	}
}
