/*
 * Exposes a rectangle; LogoFilter returns the box where it last placed its logo.
 */
package net.milenix.filters;

import java.awt.Rectangle;

public interface Bounded {
    public Rectangle getBounds();
}
