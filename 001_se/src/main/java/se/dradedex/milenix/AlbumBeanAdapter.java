package se.dradedex.milenix;

/**
 * Adds no members of its own to AlbumBeanListener.
 */
@Deprecated
public class AlbumBeanAdapter implements AlbumBeanListener {

}
