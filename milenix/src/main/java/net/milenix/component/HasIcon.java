/*
 * Lets an object supply an Icon through a single getter.
 */
package net.milenix.component;

import javax.swing.Icon;

public interface HasIcon {
    Icon getIcon();
}
