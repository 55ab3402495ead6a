/*
 * Wraps an icon and paints it uniformly scaled to fit a component's preferred size; width, height
 * and painting use the same factor, recomputed on each call so they follow that size.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * An icon wrapper that scales the target icon to fit the preferred size of the given JComponent.
 */

public class ScaledIcon implements Icon {

	private final Icon target;
	private final JComponent comp;

	public ScaledIcon(Icon target, JComponent comp) {
		this.target = target;
		this.comp = comp;
	}

	public Icon getTarget() {
		return target;
	}

	public void paintIcon(Component c, Graphics g2d, int x, int y) {
		Graphics2D g = (Graphics2D)g2d;
		// The transform is saved and restored so the translation and scaling do not carry into
		// later painting with the same Graphics.
		AffineTransform backup = g.getTransform();
		g.translate(x, y);
		double scaleFactor = calcScaleFactor();
		if (scaleFactor != 1.0) {
			g.scale(scaleFactor, scaleFactor);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		target.paintIcon(c, g, 0, 0);
		g.setTransform(backup);
	}

	private double calcScaleFactor() {
		int width = target.getIconWidth();
		int height = target.getIconHeight();
		Dimension boundingBox = comp.getPreferredSize();
		double widthScale = (double)width / boundingBox.width;
		double heightScale = (double)height / boundingBox.height;
		// The larger ratio decides, keeping the aspect ratio: a 200x100 icon in a 100x100 box
		// gives ratios 2 and 1, factor 0.5, painted 100x50; a 50x50 icon there gives factor 2, so
		// small icons are enlarged.
		return 1.0 / Math.max(widthScale, heightScale);
	}

	public int getIconWidth() {
		return (int)(target.getIconWidth() * calcScaleFactor());
	}

	public int getIconHeight() {
		return (int)(target.getIconHeight() * calcScaleFactor());
	}

}
