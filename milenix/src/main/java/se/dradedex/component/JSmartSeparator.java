/*
 * Draws a one-line caption with a thin translucent rule on each side, used as a titled divider.
 * The constructors set alignment and text and pick the default label font, one point smaller on
 * Mac. paintComponent places the text and lines from the current size and font metrics on every
 * repaint, while getPreferredSize measures the same text on a fresh Graphics.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import se.dradedex.util.Platform;

public class JSmartSeparator extends JComponent {
	
	/**
	 * Any value other than ALIGN_LEFT or ALIGN_CENTER is painted as right aligned.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	private int align = ALIGN_LEFT;
	
	private String text = "";
	private Color textColor = SystemColor.textInactiveText;
	/**
	 * Black at alpha 60 of 255, so the rule stays faint on any background.
	 */
	private Color lineColor = new Color(0, 0, 0, 60);
	
	public JSmartSeparator() {
		this("");
	}
	
	public JSmartSeparator(String string) {
		this(string, ALIGN_LEFT);
	}
	
	public JSmartSeparator(String string, int align) {
		this.align = align;
		setText(string);
		
		Font f = new JLabel().getFont();
		if (Platform.isMac()) {
			f = f.deriveFont(f.getSize2D() - 1F);
		}
		setFont(f);
	}
	
	/**
	 * Only stores the string; no repaint or revalidate follows, so a caller changing text on a
	 * shown separator must trigger those.
	 */
	public void setText(String string) {
		text = string;
	}
	
	public String getText() {
		return text;
	}
	
	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;

		Dimension d = getSize();
		int w = d.width;
		int h = d.height;

		// Applies the desktop's text antialiasing hints so the caption matches native labels; this
		// is skipped when the toolkit reports none.
		Map hints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (hints != null)
			g.setRenderingHints(hints);

		FontMetrics fm = g.getFontMetrics();

		Rectangle2D b = fm.getStringBounds(text, g);
		// The gap between text and lines scales with the font; with empty text the gap is 0 and
		// the two lines meet at x1, forming one continuous rule.
		int space = fm.getAscent()/3;
		if (text.length() == 0) space = 0;

		int x1;
		if (align == ALIGN_LEFT) {
			x1 = fm.getAscent();
		} else if (align == ALIGN_CENTER) {
			x1 = (int)(((w-b.getWidth())/2.0) - space);
		} else {
			x1 = (int)((w-b.getWidth()) - 3*space);
		}
		// Text baseline sits one descent above the bottom edge, and the line is drawn a further
		// descent plus one pixel higher.
		int ty = h-fm.getDescent();
		int x2 = (int)(x1 + b.getWidth());
		int ly = ty - fm.getDescent() - 1;

		g.setColor(isEnabled() ? textColor : SystemColor.textInactiveText);
		g.drawString(text, x1, ty);
		
		g.setColor(lineColor);
		g.drawLine(0, ly, x1-space-1, ly);
		g.drawLine(x2+space, ly, w, ly);
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension size = new Dimension();
		// getGraphics is null until the component is displayable, so a fixed 4 by 4 is returned
		// then.
		Graphics g = getGraphics();
		if (g == null) {
			size.width = 4;
			size.height = 4;
			return size;
		}
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r = fm.getStringBounds(text, g);
		g.dispose();
		size.width = (int)Math.ceil(r.getWidth());
		size.height = (int)Math.ceil(r.getHeight());
		return size;
	}
}
