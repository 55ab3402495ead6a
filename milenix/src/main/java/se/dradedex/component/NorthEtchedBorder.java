package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

/**
 * An etched line, a shadow line over a highlight line, along the top edge.
 */
public class NorthEtchedBorder extends NorthLineBorder {

	public NorthEtchedBorder() {
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(2, 0, 0, 0);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(2, 0, 0, 0);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		super.paintBorder(c, g, x, y, width, height);
		g.setColor(SystemColor.controlLtHighlight);
		g.drawLine(x, y + 1, x + width - 1, y + 1);
	}
}
