package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An {@link ImageIcon} drawn by selecting a certain square from a sprite image.
 * The dimensions are given by the smallest of width and height in the original
 * sprite image.
 */
class SpriteIcon extends ImageIcon {

	/**
	 * Keyed by URL and never evicted. Accessed only inside the synchronized factory.
	 */
	private static final Map<URL, BufferedImage> imageCache = new HashMap<>();

	/**
	 * Creates an ImageIcon from one square of the sprite image at
	 * <code>location</code>. Sprite images are cached per location.
	 * 
	 * @param location
	 *            URL of the sprite image
	 * @param xIndex
	 * 			  	  left subImage index, starting with 0 as most left
	 * @param yIndex
	 * 			  	  top subImage index, starting with 0 as most top
	 */
	public static synchronized ImageIcon createFromSprite(URL location, int xIndex, int yIndex) throws IOException {
		BufferedImage sprite = imageCache.get(location);
		if (sprite == null) {
			sprite = ImageIO.read(location);
			imageCache.put(location, sprite);
		}
		
		// The square side is the smaller dimension. For example, a 16x160 strip gives size 16, and
		// yIndex 3 copies rows 48..64.
		int size = Math.min(sprite.getWidth(), sprite.getHeight());
		int type = sprite.getType();
		// BufferedImage cannot be constructed with TYPE_CUSTOM, so ARGB is used instead.
		if (type == BufferedImage.TYPE_CUSTOM) {
			type = BufferedImage.TYPE_INT_ARGB;
		}
		BufferedImage result = new BufferedImage(size, size, type); 
		Graphics graphics = result.getGraphics();
		graphics.drawImage(sprite, 0, 0, size, size,
				xIndex * size, yIndex * size, xIndex * size + size, yIndex * size + size, null);
		graphics.dispose();
		return new ImageIcon(result);
	}
	
	public SpriteIcon(URL location) {
		super(location);
	}

	@Override
	protected void loadImage(Image image) {
		super.loadImage(image);
	}

	@Override
	public int getIconHeight() {
		int width = super.getIconWidth();
		int height = super.getIconHeight();
		// Icons are always square, sized by the smaller dimension.
		return Math.min(width, height);
	}

	@Override
	public int getIconWidth() {
		return getIconHeight();
	}

	/**
	 * The left most square is zero, the right next one however is one size
	 * pixels to the right. This is consistent with {@code Graphics paintIcon}
	 * and {@code Graphics drawImage} methods.
	 * 
	 * @return pixels in absolute numbers from left edge of image
	 */
	public int getxOffset() {
		return xOffset;
	}

	/**
	 * The left most square is zero, the right next one however is one size
	 * pixels to the right. This is consistent with {@code Graphics paintIcon}
	 * and {@code Graphics drawImage} methods.
	 * 
	 * @param xOffset
	 *            pixels in absolute numbers from left edge of image
	 */
	public void setxOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	/**
	 * @return pixels in absolute numbers from top edge of image
	 */
	public int getyOffset() {
		return yOffset;
	}

	/**
	 * @param yOffset
	 *            pixels in absolute numbers from top edge of image
	 */
	public void setyOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	/**
	 * These are pixel offsets, not square indices as in createFromSprite.
	 */
	protected int xOffset = 0;
	protected int yOffset = 0;

	/**
	 * Paints the square of the image selected by the offsets.
	 * 
	 * @param c
	 *            the component we're painting icon for
	 * @param g
	 *            the graphics context
	 * @param x
	 *            the X coordinate of the icon's top-left corner
	 * @param y
	 *            the Y coordinate of the icon's top-left corner
	 */
	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		// Without an explicit observer, the painted component observes image loading.
		if (getImageObserver() == null) {
			g.drawImage(getImage(),
					x, y, x + getIconWidth(), y + getIconHeight(),
					xOffset, yOffset, xOffset + getIconWidth(), yOffset + getIconHeight(),
					c);
		} else {
			g.drawImage(getImage(),
					x, y, x + getIconWidth(), y + getIconHeight(),
					xOffset, yOffset, xOffset + getIconWidth(), yOffset + getIconHeight(),
					getImageObserver());
		}
	}


}
