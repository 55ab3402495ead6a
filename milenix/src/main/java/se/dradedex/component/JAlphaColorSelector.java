/*
 * Shows a color swatch whose alpha is visible, and converts colors to and from eight-digit hex and
 * CSS-style rgb/rgba strings. Each paint builds the image off screen. A checkerboard and the color
 * are drawn first, then an optional hatch and an outline. A rounded mask then trims the corners
 * before the image is copied to the screen. The Color and '#'-string setters both end in
 * setColor(Color), which repaints and fires a "color" property change. The hatch paint is cached,
 * and a background change clears it.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.JTextField;

import se.dradedex.util.Platform;

/**
 * A color selector with 256 levels of transparency.
 * Supports antialiasing and exposes it's selected color in a few html-compatible formats.
 * 
 */
public class JAlphaColorSelector extends JColorSelector {
	/** A cross-hatch TexturePaint for the disabled state */
	protected TexturePaint disabledColor = null;

	/** The radius in pixels for the corners of the color selector */
	protected int cornerRadius = 8;
	
	/** Create the component with a dialog title and a linked text field */
	public JAlphaColorSelector(String chooseColorDialogTitle, JTextField tip) {
		super(chooseColorDialogTitle, tip);
		init();
	}

	/** Create the component with a linked text field */
	public JAlphaColorSelector(JTextField tip) {
		super(tip);
		init();
	}

	/** Create the component with a dialog title */
	public JAlphaColorSelector(String chooseColorDialogTitle) {
		super(chooseColorDialogTitle);
		init();
	}

	/** Create the component with default settings */
	public JAlphaColorSelector() {
		init();
	}

	@Override
	public void setColor(Color color) {
		// Writes the inherited field directly, so the new value is stored before the repaint is
		// queued and the event fires; Component.firePropertyChange sends nothing when the old and
		// new colors are equal.
		Color oldColor = this.color;
		this.color = color;
		repaint();
		firePropertyChange("color", oldColor, color);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The hatch is drawn in the background color, so dropping the cache makes getDisabledColor
		// rebuild it with the new background.
		disabledColor = null;
		repaint();
	}

	@Override
	public String getHTMLColor() {
		// Alpha comes first: Color(255,0,0,128) becomes "#80ff0000".
		return toHexValue(color);
	}

	@Override
	public void setColor(String html) {
		try {
			// Strings starting with '#' are parsed here as hex, with or without alpha; anything
			// else, including the empty string, goes to the superclass. A parse failure leaves the
			// current color unchanged.
			if (html.length() > 0 && html.charAt(0) == '#') {
				this.setColor(fromHexValue(html));
			} else {
				super.setColor(html);
			}
		} catch (IllegalArgumentException ex) {
			// Invalid colors are ignored
		}
	}

	@Override
	protected void paintComponent(java.awt.Graphics gg) {
		Graphics2D targetG = (Graphics2D) gg;
		int w = getWidth();
		int h = getHeight();
		// Painting into an ARGB buffer lets the corner mask be applied with an alpha composite
		// before anything reaches the screen.
		BufferedImage buffer = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffer.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		/** Checkerboard backdrop so that transparency is visible */
		g.setColor(Color.black);
		// Top-left and bottom-right go black and the other quadrants stay transparent, so the
		// component behind shows there and a partly transparent color reads as a checkerboard.
		g.fillRect(0,0,w/2,h/2);
		g.fillRect(w/2,h/2,w,h);

		g.setColor(color);
		g.fillRect(0,0,w,h);

		if(!isEnabled()) {
			// The cross-hatch is laid over the color rather than replacing it.
			g.setPaint(getDisabledColor());
			g.fillRect(0,0,w,h);
		}

		g.setColor(isEnabled()?SystemColor.controlDkShadow:SystemColor.controlShadow);
		g.drawRoundRect(0,0,w-1,h-1,cornerRadius,cornerRadius);

		// Opaque only inside the rounded rectangle. Its antialiased edge gives the corners soft
		// alpha.
		BufferedImage mask = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		Graphics2D maskG = mask.createGraphics();
		maskG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		maskG.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		maskG.setColor(Color.black);

		// Shifting by half a pixel puts the antialiased edge on pixel centers. Mac drawing is left
		// unshifted.
		if (!Platform.isMac())
			maskG.translate(.5,.5);

		maskG.fillRoundRect(0,0,w-1,h-1,cornerRadius,cornerRadius);

		// DstIn keeps buffer pixels only where the mask is opaque, scaled by the mask's alpha, so
		// the outer corners become transparent.
		g.setComposite(AlphaComposite.DstIn);
		g.drawImage(mask,0,0,null);
	
		targetG.drawImage(buffer,0,0,null);

		maskG.dispose();
		g.dispose();
	}
	
	
	/**
	 * Builds a 100x100 tile of 2-pixel diagonal lines spaced 6 pixels apart, tiled across the
	 * swatch by TexturePaint.
	 */
	private TexturePaint createDisabledColor(Color c) {
		int s = 100;
		BufferedImage im = new BufferedImage(s,s,BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c);
		g.setStroke(new BasicStroke(2F));
		// Starting offsets run from -100 to 100, so lines that begin left of the tile still cross
		// it and the whole square is covered.
		for (int i=-s;i<=s;i+=6) {
			g.drawLine(0 + i, 0, s + i, s);
		}
		g.dispose();
		return new TexturePaint(im,new Rectangle(0,0,s,s));
	}



	/**
	 * Every constructor calls this, giving each instance a 24 by 20 preferred size.
	 */
	private void init() {		
		setPreferredSize(new Dimension(24,20));
	}


	/** Returns the corner radius of the color selector */
	public int getCornerRadius() {
		return cornerRadius;
	}


	/** Set the corner radius of the color selector */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		repaint();
	}


	/** Gives the currently selected color in RGBA format */
	public String toRGBAString() {
		return toRGBAString(color);
	}

	/** Gives the currently selected color in RGB format */
	public String toRGBString() {
		return toRGBString(color);
	}


	/**
	 * Any parse failure is printed to standard error and black is used instead, giving
	 * "rgba(0,0,0,1.0)".
	 */
	public static String toRGBAString(String hexVal) {
		try {
			return toRGBAString(fromHexValue(hexVal));
		} catch (Exception x) {
			System.err.println(x);
			return toRGBAString(Color.black);
		}
	}

	public static String toRGBString(String hexVal) {
		try {
			return toRGBString(fromHexValue(hexVal));
		} catch (Exception x) {
			System.err.println(x);
			return toRGBString(Color.black);
		}
	}

	public static String toRGBAString(Color c) {
		StringBuilder sb = new StringBuilder();
		sb.append("rgba(");
		sb.append(c.getRed());
		sb.append(',');
		sb.append(c.getGreen());
		sb.append(',');
		sb.append(c.getBlue());
		sb.append(',');
		// Alpha becomes a fraction of 255: 128 gives 0.5019608 and 255 gives 1.0.
		sb.append(c.getAlpha()/255F);
		sb.append(')');
		return sb.toString();
	}

	public static String toRGBString(Color c) {
		// Fully transparent colors become the keyword "transparent". Any other alpha is dropped
		// from the rgb form.
		if (c.getAlpha() == 0) return "transparent";

		StringBuilder sb = new StringBuilder();
		sb.append("rgb(");
		sb.append(c.getRed());
		sb.append(',');
		sb.append(c.getGreen());
		sb.append(',');
		sb.append(c.getBlue());
		sb.append(')');
		return sb.toString();
	}


	protected static String toHexValue(Color c) {
		// Integer.toHexString omits leading zeros, so a transparent blue, 0x000000ff, gives "ff",
		// and leftPad restores "#000000ff".
		int value = (c.getRGB() & 0xFFFFFF) | (c.getAlpha() << 24);
		return "#" + leftPad(Integer.toHexString(value),'0',8);
	}

	private static String leftPad(String s,char c,int n) {
		if (s.length() >= n) return s;

		StringBuilder sb = new StringBuilder();
		for (int i=0;i<n-s.length();i++)
			sb.append(c);
		sb.append(s);
		return sb.toString();
	}


	protected static Color fromHexValue(String colorString) {
		// Null or empty input is rejected. Strings shorter than eight characters drop their first
		// character and are parsed as opaque RGB, so "#ff8000" is Color(0xff8000).
		if (colorString == null || colorString.length() == 0) {
			throw new IllegalArgumentException("Cannot convert '" + colorString + "' to a Color");
		}

		/* Assume opaque colors for small strings */
		if (colorString.length() < 8)
			return new Color(Integer.parseInt(colorString.substring(1),16));

		// Longer strings are parsed as a long, since "80ff0000" overflows a signed int, and then
		// narrowed, keeping the top byte as alpha: "#80ff0000" has alpha 128.
		return new Color((int)Long.parseLong(colorString.substring(1),16),true);
	}


	private Paint getDisabledColor() {
		// Built on first use in the current background color and reused until setBackground clears
		// it.
		if (disabledColor == null)
			disabledColor = createDisabledColor(getBackground());

		return disabledColor;
	}
}
