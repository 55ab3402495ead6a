/*
 * Host callbacks that FilterManager uses to scale images, display them, report a closed filter
 * menu and set cursors.
 */
package net.milenix.filterManager;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public interface FilterManagerFriend {

    public BufferedImage scaleImage(BufferedImage bi);
    public void filterMenuClosed(BufferedImage bi, boolean returnedImageChanged);
    public void setImage(BufferedImage bi);
    public JComponent getImageComponent();
}
