/*
 * Paints each list cell as a rounded tag, filled in the background color when selected and
 * outlined in the foreground color otherwise, with the text on top.
 */
package se.dradedex.component.tags;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws each tag as a rounded label, filled while selected.
 */
class TagRenderer extends DefaultListCellRenderer {

	private boolean selected;

	TagRenderer() {
		setOpaque(false);
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Kept for paintComponent, which runs later and gets no selection flag.
		selected = isSelected;
		// Not opaque, so only the rounded shape is painted and not a full rectangle.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getBackground());
		// An arc as tall as the shape makes both ends round.
		int arc = getHeight() - 2;
		if (selected) {
			g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, arc, arc);
		} else {
			g2.setColor(getForeground());
			// One pixel smaller than the fill, since drawRoundRect covers one pixel more than its
			// width and height.
			g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, arc, arc);
		}
		g2.dispose();
		// The text is drawn last, over the shape.
		super.paintComponent(g);
	}
}
