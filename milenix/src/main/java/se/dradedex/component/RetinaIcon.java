package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Shows an image made at twice the size at half its size, so it stays sharp on high resolution
 * screens.
 */
public class RetinaIcon implements Icon {

	private final BufferedImage image;

	public RetinaIcon(BufferedImage image) {
		this.image = image;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, x, y, getIconWidth(), getIconHeight(), null);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return image.getWidth() / 2;
	}

	@Override
	public int getIconHeight() {
		return image.getHeight() / 2;
	}
}
