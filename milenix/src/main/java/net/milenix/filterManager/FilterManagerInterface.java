package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * The view of the manager that filters receive through setFilterManager.
 */
public interface FilterManagerInterface {

    public void setGUIImage(BufferedImage bi);
    public void setCursor(Cursor cursor);
    public Cursor getCursor();
    public BufferedImage cloneBufferedImage(BufferedImage img);
    /** The size of the image that the mouse positions given to filters refer to. */
    public Dimension getImageSize();
}
