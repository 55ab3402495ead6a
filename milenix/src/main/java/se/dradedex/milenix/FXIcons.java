/*
 * Loads the SVG file with the given base name from the icons resource folder next to this class.
 */
package se.dradedex.milenix;

import net.javainthebox.caraibe.svg.SVGContent;
import net.javainthebox.caraibe.svg.SVGLoader;

public class FXIcons {

    public static SVGContent get(String baseName) {
        return SVGLoader.load(FXIcons.class.getResource("icons/" + baseName + ".svg"));
    }
}
