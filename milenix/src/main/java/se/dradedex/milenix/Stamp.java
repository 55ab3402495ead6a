package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

class Stamp {

    public static BufferedImage press(BufferedImage bi, Image stamp) {
		// Defaults to 50% of the image width, fully opaque.
		return press(bi, stamp, 50, 1);
	}

	public static BufferedImage press(BufferedImage bi, Image stamp, float alpha) {
		return press(bi, stamp, 50, alpha);
	}
	/**
	 * Press a stamp image on an image. The stamp is placed in the center
	 * of the image.
	 * @param bi         The image to be stamped (modified in place)
	 * @param stamp      The image to paint as a stamp
	 * @param percentage The maximum width of the stamp as a percentage of the image width
	 * @param alpha      The opacity of the stamp, 0 is fully transparent, 1 is fully opaque
	 */
	public static BufferedImage press(BufferedImage bi, Image stamp, int percentage, float alpha) {
		int sw = stamp.getWidth(null);
		int sh = stamp.getHeight(null);
		// The height is derived from this ratio, so the stamp keeps its aspect ratio.
		double ratio = (double)sw/sh;
		int w = bi.getWidth()*percentage/100;
		int h = (int)(w / ratio);
		// The stamp is never scaled up. Example: a 1000-wide image at 50% gives w=500, and a
		// 300x100 stamp gives h=166. Since 500 exceeds 300, the stamp keeps its native 300x100.
		if (w > sw || h > sh) {
			w = sw;
			h = sh;
		}
		Graphics2D g = bi.createGraphics();
		// At full opacity the default source-over composite already applies.
		if (alpha != 1) {
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g.setComposite(composite);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						   RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(stamp, (bi.getWidth()-w)/2, (bi.getHeight()-h)/2, w, h, null);
		g.dispose();
		return bi;
	}

}
