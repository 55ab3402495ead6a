/*
 * Adjusts a standard button for Mac: it requests a small bevel style through client properties,
 * paints its own grey gradient face with rounded outlines, and shows a translucent dark border
 * only while the mouse is held down. On other platforms only the client properties apply.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.AbstractBorder;

import se.dradedex.util.Platform;

/**
 * This is a button that looks and feels as a OS button.
 * 
 *
 */
public class JSmartButton extends JButton {

	public JSmartButton() {
		super();
		init();
	}

	public JSmartButton(Action action) {
		super(action);
		init();
	}

	public JSmartButton(String name, ImageIcon icon) {
		super(name, icon);
		init();
	}
	
	private void init() {
		// This gives us small buttons (that looks ok)
		putClientProperty("JComponent.sizeVariant", "small");
		putClientProperty("JButton.buttonType", "bevel");
		
		// Add better-looking borders for mac
		if (Platform.isMac()) {
			// The border stays hidden until a press, so the darkening overlay appears only while
			// the mouse button is down.
			setBorder(new DarkenBorder());
			setBorderPainted(false);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					setBorderPainted(true);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					setBorderPainted(false);
				}
			});
		}
	}

	protected void paintComponent(Graphics gg) {
		// Should we draw our own custom border?
		if (Platform.isMac() && !(this instanceof JLinkButton)) {
			Graphics2D g = (Graphics2D) gg;
			Color top = new Color(254, 254, 254);
			Color bottom = new Color(170, 170, 170);
			int width = getWidth();
			int height = getHeight();

			// Draw button border
			g.setColor(top);
			g.setPaint(new GradientPaint(0,1,top,0,height-1,bottom));
			g.fillRoundRect(0, 0, width-1, height-1, 5, 5);

			g.setColor(new Color(241, 241, 241));
			g.drawRoundRect(0, 0, width - 1, height - 1, 5, 5);
			g.setColor(new Color(104,104,104));
			// The darker outline is one pixel shorter than the light one, so the light line stays
			// visible along the bottom edge.
			g.drawRoundRect(0, 0, width - 1, height - 2, 5, 5);
		}
		super.paintComponent(gg);
	}

	private class DarkenBorder extends AbstractBorder {

		public Insets getBorderInsets(Component c) {
			// Pads the content by 3 px on each side while the border is set.
			return new Insets(3, 3, 3, 3);
		}

		public boolean isBorderOpaque() {
			return false;
		}

		public void paintBorder(Component c, Graphics g, int x, int y,
				int width, int height) {
			// Black at alpha 64 of 255 darkens whatever lies beneath by about a quarter.
			g.setColor(new Color(0, 0, 0, 64));
			g.fillRoundRect(0, 0, width - 1, height - 1, 5, 5);
		}

	}
}
