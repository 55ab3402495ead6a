package se.dradedex.component;

import javax.swing.Icon;

/**
 * An icon drawn from an SVG document.
 * <p>
 * With adapt colors on, the icon follows the look and feel, for instance turning light on a dark
 * theme; with invert colors on, its colors are inverted. cloneMe gives an independent copy whose
 * settings can be changed without touching this icon, for instance a selected state version.
 */
public interface SVGIcon extends Icon {

	boolean isAdaptColors();

	void setAdaptColors(boolean adaptColors);

	boolean isInvertColors();

	void setInvertColors(boolean invertColors);

	SVGIcon cloneMe();
}
