/*
 * Static helpers that lay components out in a Box, one after another, either vertically or
 * horizontally.
 */
package net.milenix.component;

import javax.swing.Box;
import javax.swing.JComponent;

public class Group {

    public static Box vertically(JComponent... comps) {
        Box box = Box.createVerticalBox();
        for (JComponent comp : comps) {
            // Centres each component horizontally in the column; this changes the caller's
            // component.
            comp.setAlignmentX(.5f);
            box.add(comp);
        }
        return box;
    }

    public static Box horizontally(JComponent... comps) {
        Box box = Box.createHorizontalBox();
        for (JComponent comp : comps) {
            box.add(comp);
        }
        return box;
    }
}
