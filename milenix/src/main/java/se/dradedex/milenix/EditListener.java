/*
 * Callback interface that receives an AlbumObject through setAlbumObject.
 */
package se.dradedex.milenix;

public interface EditListener {
    void setAlbumObject(AlbumObject o);
}
