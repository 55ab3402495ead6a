/*
 * A text field that paints an optional icon at its right edge, vertically centered over the text
 * area.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * TextField with icon
 *
 */
@SuppressWarnings("serial")
public class JIconTextField extends JTextField {

	private Icon icon;
	/**
	 * Insets of the look-and-feel text field border, measured once in init; only the right inset
	 * is used.
	 */
	private Insets dummyInsets;

	public JIconTextField(int columns) {
		super(columns);
		init();
	}

	public JIconTextField() {
		init();
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getIcon() {
        return icon;
	}

	@Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (icon != null) {
            int iconWidth = icon.getIconWidth();
            int iconHeight = icon.getIconHeight();
            int y = (getHeight() - iconHeight) / 2;
            // For width 200, icon 16×16, height 24 and right inset 2, the icon lands at x=182,
            // y=4; the text is not shifted, so long text can run under the icon.
            icon.paintIcon(this, g, getWidth() - iconWidth - dummyInsets.right, y);
        }
    }

	private void init() {
		icon = null;

		Border border = UIManager.getBorder("TextField.border");

		// Falls back to this field's own border when the look and feel supplies none.
		if (border == null) {
			border = getBorder();
		}
		// Border insets are measured on a separate plain text field
		JTextField dummy = new JTextField();
		dummyInsets = border.getBorderInsets(dummy);
	}

}
