/*
 * Stand-in for the native LibRaw camera RAW reader for ImageIO, which no registry serves. It
 * cannot run here: no RAW format is reported as supported, so RAW files are read through their
 * embedded previews or not at all, as without the reader. The read parameters remain, so that
 * the RAW settings can still be edited and stored.
 */
package net.milenix.jlibraw;

/**
 * The color space of the developed image.
 */
public enum OutputColorSpace {
	raw, sRGB, Adobe, Wide, ProPhoto, XYZ
}
