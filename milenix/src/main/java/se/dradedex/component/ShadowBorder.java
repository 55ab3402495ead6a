package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A soft drop shadow along the right and bottom edges.
 */
public class ShadowBorder extends AbstractBorder {

	private static final int SIZE = 4;

	public ShadowBorder() {
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(0, 0, SIZE, SIZE);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(0, 0, SIZE, SIZE);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Each line further out is fainter; the shadow starts SIZE pixels in from the corners.
		for (int i = 0; i < SIZE; i++) {
			g.setColor(new Color(0, 0, 0, 60 - i * 60 / SIZE));
			g.drawLine(x + width - SIZE + i, y + SIZE, x + width - SIZE + i, y + height - SIZE + i);
			g.drawLine(x + SIZE, y + height - SIZE + i, x + width - SIZE + i - 1, y + height - SIZE + i);
		}
	}
}
