package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label whose text wraps into several lines at the preferred width. The text is shown as HTML,
 * so it may hold HTML markup.
 */
public class WrappableJLabel extends JLabel {

	private int preferredWidth = 300;

	public WrappableJLabel() {
		this("");
	}

	public WrappableJLabel(String text) {
		super(text);
	}

	@Override
	public void setText(String text) {
		if (text != null && !BasicHTML.isHTMLString(text)) {
			text = "<html>" + text;
		}
		super.setText(text);
	}

	/**
	 * The width at which the text wraps. Override to follow some other component.
	 */
	public int getPreferredWidth() {
		return preferredWidth;
	}

	public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		View view = (View) getClientProperty(BasicHTML.propertyKey);
		int width = getPreferredWidth();
		if (isPreferredSizeSet() || view == null || width <= 0) {
			return super.getPreferredSize();
		}
		Insets in = getInsets();
		int textWidth = width - in.left - in.right;
		Icon icon = getIcon();
		if (icon != null) {
			textWidth -= icon.getIconWidth() + getIconTextGap();
		}
		// The view lays out its text at the given width and reports the height that needs.
		view.setSize(Math.max(1, textWidth), 0);
		int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
		if (icon != null) {
			height = Math.max(height, icon.getIconHeight());
		}
		return new Dimension(width, height + in.top + in.bottom);
	}
}
