/*
 * Draws a watermark image or icon centered over a buffered image or component, optionally
 * translucent. Each public press fills in defaults, a 70 percent size limit and full opacity, and
 * hands off to one of two private painters that compute the size and draw on a copy of the
 * Graphics.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;

// stamping/watermarking functionality
class Stamp {

	public static void press(BufferedImage bi, Image stamp) {
		// The Graphics is created here, so it is disposed here too.
		Graphics g = bi.getGraphics();
		press(g, bi.getWidth(), bi.getHeight(), stamp, 70, 1.0f);
		g.dispose();
	}

	public static void press(JComponent comp, Graphics g, Image stamp) {
		press(comp, g, stamp, 70, 1.0f);
	}

	public static void press(JComponent comp, Graphics g, Image stamp, float alpha) {
		press(comp, g, stamp, 70, alpha);
	}

	public static void press(JComponent comp, Graphics g, Image stamp, int percentage, float alpha) {
		press(g, comp.getWidth(), comp.getHeight(), stamp, percentage, alpha);
	}

	private static void press(Graphics g2D, int width, int height, Image stamp, int maxPercentage, float alpha) {
		// Works on a copy so the composite and hint do not stay on the caller's Graphics.
		Graphics2D g = (Graphics2D)g2D.create();
		// The image is drawn at half its own size unless that exceeds the limit.
		int w = stamp.getWidth(null) / 2;
		int h = stamp.getHeight(null) / 2;
		double ratio = (double)w / (double)h;
		if (alpha != 1) {
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(composite);
		}
		// Example at 70 percent on a 300x300 target: an 800x400 stamp halves to 400x200, 400
		// exceeds 210, so width becomes 210 and height 210/2.0 = 105, drawn at (45, 97).
		if (w > (width * maxPercentage / 100) || h > (height * maxPercentage / 100)) {
			w = width * maxPercentage / 100;
			h = (int)((double)w / ratio);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(stamp, (width - w) / 2, (height - h) / 2, w, h, null);
		g.dispose();
	}

	public static void press(JComponent comp, Icon icon) {
		Graphics2D g = (Graphics2D)comp.getGraphics();
		press(comp, g, icon, 70, 1.0f);
		g.dispose();
	}

	private static void press(JComponent comp, Graphics g2D, Icon icon, int maxPercentage, float alpha) {
		final int width = comp.getWidth();
		final int height = comp.getHeight();
		Graphics2D g = (Graphics2D)g2D.create();
		// Unlike the image version, the icon starts from its full size, not half.
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		double ratio = (double)w / (double)h;
		if (alpha != 1) {
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(composite);
		}
		if (w > (width * maxPercentage / 100) || h > (height * maxPercentage / 100)) {
			w = width * maxPercentage / 100;
			h = (int)((double)w / ratio);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Paints on the copy, scaled to the computed size, so the composite and interpolation
		// hint take effect here.
		g.translate((width - w) / 2, (height - h) / 2);
		g.scale((double)w / icon.getIconWidth(), (double)h / icon.getIconHeight());
		icon.paintIcon(comp, g, 0, 0);
		g.dispose();
	}

}
