/*
 * Extends the basic image filter with an enabled state, an icon, an editing panel, flags choosing
 * whether it applies to thumbnails or to closeups, and property-change listener registration so
 * other code can follow setting changes.
 */
package net.milenix.filters;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

import se.dradedex.milenix.JAFilter;

public interface MileNixFilter extends JAFilter, HasUserInterface, Cloneable {

    boolean isEnabled();

    ImageIcon getIcon();

    public boolean isThumbnails();

    public boolean isCloseups();

    void addPropertyChangeListener(String prop, PropertyChangeListener l);

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(String prop, PropertyChangeListener l);
}
