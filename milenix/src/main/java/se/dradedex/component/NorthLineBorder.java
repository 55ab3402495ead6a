/*
 * Draws a one-pixel line in the system shadow color along the top edge and reserves one pixel of
 * top inset for it.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.AbstractBorder;

/**
 * A single line along the top edge.
 */
public class NorthLineBorder extends AbstractBorder {

	public NorthLineBorder() {
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(1, 0, 0, 0);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills the caller's insets object in place rather than allocating a new one.
		insets.set(1, 0, 0, 0);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.setColor(SystemColor.controlShadow);
		g.drawLine(x, y, x + width - 1, y);
	}
}
