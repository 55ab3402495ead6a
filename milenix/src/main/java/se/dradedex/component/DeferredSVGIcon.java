/*
 * Adapts the JSVG-backed icon to a sizing and anti-aliasing API: a preferred size becomes the
 * fixed icon size, and the other settings are accepted and ignored.
 */
package se.dradedex.component;

import java.awt.Dimension;

public class DeferredSVGIcon extends DeferredJSVGIcon {

    public DeferredSVGIcon(Class<?> resourceClass, String name) {
        super(resourceClass, name);
    }

    public void setAntiAlias(boolean b) {
        // JSVG always anti-aliases
    }

    public void setPreferredSize(Dimension dim) {
        setIconSize(dim.width, dim.height);
    }

    public void setAutosize(int i) {
        // We don't currently support automatic autosizing
    }

}
