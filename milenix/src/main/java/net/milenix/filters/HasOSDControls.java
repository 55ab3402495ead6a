package net.milenix.filters;

import se.dradedex.component.JBackgroundPanel;

/**
 * Implemented by filters whose UI also want to attach their user interface to the background panel.
 *
 */
public interface HasOSDControls {

    /**
     * Adds this UI's controls to the display; detachOSDControls removes them from the same
     * display.
     */
    public void attachOSDControls(JBackgroundPanel display);
    
    public void detachOSDControls(JBackgroundPanel display);
}
