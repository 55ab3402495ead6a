package net.milenix.metadata.exif;

/**
 * Holds ids for values the application stores next to real EXIF tags.
 */
public class ExtendedExifDirectory {

	// This is a pseudo-tag used to store a retrieved thumbnail
	public static final int TAG_THUMBNAIL_DATA = 0xF001; 
	
}
