package se.dradedex.milenix;

/**
 * Adds no members of its own to AlbumBeanListener; its methods do nothing.
 */
@Deprecated
public class AlbumBeanAdapter implements AlbumBeanListener {

	public void imageProcessingStarted(AlbumBeanEvent event) {}

	public void imageProcessingFinished(AlbumBeanEvent event) {}
}
