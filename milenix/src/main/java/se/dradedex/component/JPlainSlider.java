/*
 * A slider that keeps the look and feel's own UI under a dark theme, and otherwise installs a
 * BasicSliderUI whose thumb is a fixed 18x18 antialiased oval. JSlider calls updateUI during
 * construction and again when the look and feel changes.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

import se.dradedex.util.LaF;

/**
 *
 * A slider with a plain round thumb, unless a dark look and feel is used.
 *
 */
public class JPlainSlider extends JSlider {

	public JPlainSlider() {
	}

	public JPlainSlider(int orientation) {
		super(orientation);
	}

	public JPlainSlider(int min, int max) {
		super(min, max);
	}

	public JPlainSlider(int min, int max, int value) {
		super(min, max, value);
	}

	public JPlainSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
	}

	public JPlainSlider(BoundedRangeModel brm) {
		super(brm);
	}

	@Override
	public void updateUI() {
		if (LaF.isDark()) {
			super.updateUI();
		} else {
			setUI(new BasicSliderUI(this) {

				private Dimension ts = new Dimension(18, 18);

				@Override
				protected Dimension getThumbSize() {
					return ts;
				}

				@Override
				public void paintThumb(Graphics g2d) {
					Graphics2D g = (Graphics2D)g2d;
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
					g.setColor(UIManager.getColor("Slider.background"));
					// The oval is inset 2 px at the left and 1 px at the top and is 4 px smaller
					// each way, giving a 14x14 circle on the 18x18 thumb.
					g.fillOval(thumbRect.x + 2, thumbRect.y + 1, thumbRect.width - 4,
						thumbRect.height - 4);
					g.setColor(UIManager.getColor("controlShadow"));
					g.drawOval(thumbRect.x + 2, thumbRect.y + 1, thumbRect.width - 4, thumbRect.height - 4);
				}
			});
			// Refreshes the label-table components' UIs after the custom UI is installed.
			updateLabelUIs();
		}

	}

}
