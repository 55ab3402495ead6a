/*
 * Stand-in for the SVG loader for JavaFX that no registry serves. It cannot load here: loading
 * reports SVG for JavaFX as unsupported. Swing icons load SVG through jsvg as before.
 */
package net.javainthebox.caraibe.svg;

/**
 * A loaded SVG drawing; none is made here.
 */
public class SVGContent {

	private SVGContent() {
	}
}
