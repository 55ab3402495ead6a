/*
 * Describes an album object that refers to another album object, returned by getTarget.
 */
package se.dradedex.milenix;

public interface LinkAlbumObject extends AlbumObject {
	AlbumObject getTarget();
}
