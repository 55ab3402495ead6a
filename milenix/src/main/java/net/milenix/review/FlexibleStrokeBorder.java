/*
 * Paints a Swing border that draws only a short centred segment along the top and bottom edges,
 * using separate strokes per edge and a shared paint. The left and right strokes are never drawn;
 * they only widen the insets. Before the top segment is drawn, a slightly wider strip is filled
 * with the component background. When no paint is given, the component foreground is used instead.
 */
package net.milenix.review;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.border.AbstractBorder;

class FlexibleStrokeBorder extends AbstractBorder
{
	/**
	 * Length in pixels of each drawn segment, which is centred horizontally in the border area.
	 */
	private final int KNOB_LENGTH = 40;
	private final BasicStroke top;
	private final BasicStroke left;
	private final BasicStroke bottom;
	private final BasicStroke right;
	private final Paint paint;
	
	public FlexibleStrokeBorder(BasicStroke top, BasicStroke left, BasicStroke bottom, BasicStroke right, Paint paint)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.paint = paint;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
        // Works on a copy so the antialiasing hint, colour, paint and stroke set below do not leak
        // into the caller's Graphics; the copy is released at the end.
        g = g.create();
        if (g instanceof Graphics2D)
		{
			Graphics2D g2d=(Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Clear the top part, because we draw small lines and those have square borders.
			if (top != null)
			{
				g2d.setColor(c.getBackground());
				// The strip is 4 pixels longer than the segment, 2 on each side; with width 200 it
				// starts at x + 78 and spans 44 pixels.
				int extraKnobLength = KNOB_LENGTH + 4;
				g2d.fillRect(x + (width - extraKnobLength) / 2, y, extraKnobLength, widthOf(top));
			}
			
			g2d.setPaint(paint!=null ? paint : (c == null ? null : c.getForeground()));
			
			if (top != null)
			{
				g2d.setStroke(top);
				float size = sizeOf(top);
				// The line runs at half the stroke width below y, so a 3-pixel stroke centred at y
				// + 1.5 covers rows y to y + 3, inside the inset.
				g2d.draw(new Line2D.Float(x + (width - KNOB_LENGTH) / 2, y + size / 2, x + (width - KNOB_LENGTH) / 2 + KNOB_LENGTH, y + size / 2));
			}
			if (bottom != null)
			{
				g2d.setStroke(bottom);
				float size = sizeOf(bottom);
				g2d.draw(new Line2D.Float(x + (width - KNOB_LENGTH) / 2, y + height - size / 2, x + (width - KNOB_LENGTH) / 2 + KNOB_LENGTH, y + height - size / 2));
			}
		}
		g.dispose();
	}

	private static float sizeOf(BasicStroke stroke)
	{
		return stroke != null ? stroke.getLineWidth() : 0;
	}

	private static int widthOf(BasicStroke stroke)
	{
		// Rounds up so fractional strokes still fit: a 2.5-pixel stroke gives an inset of 3.
		return (int) Math.ceil(sizeOf(stroke));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.set(widthOf(top), widthOf(left), widthOf(bottom), widthOf(right));
		return insets;
	}
}
