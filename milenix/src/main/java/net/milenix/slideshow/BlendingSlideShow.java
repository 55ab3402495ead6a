package net.milenix.slideshow;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.swing.JComponent;

import se.dradedex.milenix.AlbumObject;

/**
 * A slideshow with transparent image blending.
 */
@SuppressWarnings({"MagicNumber"})
public class BlendingSlideShow extends JComponent implements SlideShow {
	private Image current, next;
	private boolean running = true;

	/**
	 * Construct the slideshow with a selected image
	 *
	 * @param albumObjects List of all album objects
	 * @param start The object to begin slideshow on
	 */
	BlendingSlideShow(List albumObjects, AlbumObject start) {
	}

	public void start() {
		System.out.println("Enjoy volatile slideshow...");
	}

	public void stop() {
		System.out.println("Stopping");
	}

	protected void paintComponent(Graphics gg) {
		Graphics2D g = (Graphics2D) gg;

		// SRC_ATOP at alpha 0.01 draws the image at 1% opacity, and only over pixels the
		// destination already covers.
		Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.01f);

		g.setComposite(composite);
		// Scales around the origin, so a 1000x800 image fills 800x640 at the top-left.
		AffineTransform toScreenTrans = AffineTransform.getScaleInstance(0.8, 0.8);
		g.drawImage(current, toScreenTrans, this);
	}

}
