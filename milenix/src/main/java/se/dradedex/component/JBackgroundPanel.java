package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

/**
 * JPanel with support for background/wallpapers.
 * 
 */
public class JBackgroundPanel extends JPanel {
	public Image bg;

	Border imageBorder;

	/**
	 * Top-left corner of the image border as last painted; zero until a paint with a border has
	 * happened.
	 */
	private int bx;
	private int by;
	
	public int getImageTopCornerXCoordinate() {
		return bx;
	}
	
	public int getImageTopCornerYCoordinate() {
		return by;
	}
	
	public void setBackgroundImage(Image bg) {
		this.bg = bg;
	}

	/**
	 * Loads the image in the background; it is shown once loaded. A failed load leaves the
	 * current image.
	 */
	public void setBackgroundImageAsync(Callable<Image> loader) {
		new SwingWorker<Image, Object>() {
			@Override
			protected Image doInBackground() throws Exception {
				return loader.call();
			}

			@Override
			protected void done() {
				try {
					setBackgroundImage(get());
					revalidate();
					repaint();
				} catch (InterruptedException | ExecutionException ex) {
				}
			}
		}.execute();
	}

	public Image getBackgroundImage() {
		return bg;
	}

	@Override
	public Dimension getPreferredSize() {
		// Never smaller than the image's natural size. Image.getWidth returns -1 while the size is
		// unknown, and max then keeps the superclass size.
		if (bg==null) return super.getPreferredSize();

		Dimension sp = super.getPreferredSize();
		int width = bg.getWidth(null);
		int height = bg.getHeight(null);
		return new Dimension(Math.max(width,sp.width),Math.max(height,sp.height));
	}

	public Dimension getDisplayableImageSize() {
		// A copy, so callers cannot alter this panel's size through it.
		return (Dimension) this.getSize().clone();
	}

	public void setImageBorder(Border border) {
		this.imageBorder = border;
	}


	/**
	 * Where the image is painted: centered, shrunk to fit with its border if it has one, and
	 * within the panel's insets. Empty without an image.
	 */
	public Rectangle getImageBounds() {
		if (bg==null) return new Rectangle();

		int iw = bg.getWidth(null);
		int ih = bg.getHeight(null);

		int cw = this.getWidth();
		int ch = this.getHeight();

		if (imageBorder != null) {
			Insets insets = imageBorder.getBorderInsets(this);
			int borderSpacing = 2;
			int tw = borderSpacing*2 + iw + insets.left + insets.right;
			int th = borderSpacing*2 + ih + insets.top + insets.bottom;

			// Both sides scale by the same factor to keep the aspect ratio: panel width 200 and
			// needed width 400 give 0.5, so a 380 by 300 image becomes 190 by 150.
			if (tw > cw) {
				// shrink the size of the image to fit on the panel
				double shrinkFactor = cw / (double)(tw);
				iw = (int) Math.floor(shrinkFactor*iw);
				ih = (int) Math.floor(shrinkFactor*ih);
				th = borderSpacing*2 + ih + insets.top + insets.bottom;
			}

			if (th > ch) {
				// shrink the size of the image to fit on the panel
				double shrinkFactor = ch / (double)(th);
				iw = (int) Math.floor(shrinkFactor*iw);
				ih = (int) Math.floor(shrinkFactor*ih);
			}
		}
		
		// The image is centered in the full panel first; the panel's own insets then shrink it and
		// push its origin inward.
		int ix = (cw-iw)/2;
		int iy = (ch-ih)/2;

		Insets border = this.getInsets();
		iw -= border.left + border.right;
		ih -= border.top + border.bottom;

		ix += border.left;
		iy += border.top;

		return new Rectangle(ix, iy, iw, ih);
	}

	/**
	 * Image pixels per painted pixel, 1 without an image.
	 */
	public double getScaleFactor() {
		Rectangle r = getImageBounds();
		if (bg==null || r.width <= 0) return 1;
		return bg.getWidth(null) / (double) r.width;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (bg==null) return;

		Rectangle r = getImageBounds();
		int ix = r.x;
		int iy = r.y;
		int iw = r.width;
		int ih = r.height;
	
		g.drawImage(bg, ix, iy, iw, ih, null);

		if (imageBorder != null) {
			Insets insets = imageBorder.getBorderInsets(this);
			bx = ix - insets.left;
			by = iy - insets.top;
			int bw = iw + insets.left + insets.right;
			int bh = ih + insets.top + insets.bottom;

			imageBorder.paintBorder(this, g, bx, by, bw, bh);
		}			
	}
}
