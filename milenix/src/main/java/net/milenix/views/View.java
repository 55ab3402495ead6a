/*
 * Contract for a serializable view: it builds an editing component for a view object in an
 * explorer, cancels edits, exposes its transformer, saves itself into an album folder, and
 * supplies a display name and icon.
 */
package net.milenix.views;

import java.io.Serializable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;

public interface View<T extends Transformer> extends Serializable {
    
    
    JComponent getUserInterface(ViewAlbumObject viewObject, MileNixExplorer context);
    
    void cancelEdit();
    
    public T getTransformer();
    
    public void saveTo(AlbumObject folder);
    
    public String getName();

    public ImageIcon getIcon();
}
