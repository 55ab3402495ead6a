/*
 * Stand-in for the SVG loader for JavaFX that no registry serves. It cannot load here: loading
 * reports SVG for JavaFX as unsupported. Swing icons load SVG through jsvg as before.
 */
package net.javainthebox.caraibe.svg;

import java.net.URL;

public class SVGLoader {

	public static SVGContent load(URL url) {
		throw new UnsupportedOperationException("SVG for JavaFX is not supported: " + url);
	}
}
