/*
 * Pads an icon with a fixed empty margin. The reported size adds the margin on each side, and
 * painting shifts the wrapped icon by the left and top margins.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * Wraps an icon with empty margins around it.
 */
public class MarginIcon implements Icon {

	private final Insets margin;
	private final Icon icon;

	public MarginIcon(Insets margin, Icon icon) {
		this.margin = margin;
		this.icon = icon;
	}

	/**
	 * The same margin on every side.
	 */
	public MarginIcon(int margin, Icon icon) {
		this(new Insets(margin, margin, margin, margin), icon);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x + margin.left, y + margin.top);
	}

	@Override
	public int getIconWidth() {
		// For example, a margin of 2 around a 16-pixel icon gives a width of 2 + 16 + 2 = 20.
		return margin.left + icon.getIconWidth() + margin.right;
	}

	@Override
	public int getIconHeight() {
		return margin.top + icon.getIconHeight() + margin.bottom;
	}
}
