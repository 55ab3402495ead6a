package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.JSlider;

/**
 * A horizontal slider that asks for less width than a plain slider.
 */
public class JNarrowSlider extends JSlider {

	private static final int PREFERRED_WIDTH = 100;

	public JNarrowSlider(int min, int max, int value) {
		super(min, max, value);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (!isPreferredSizeSet() && getOrientation() == HORIZONTAL) {
			d.width = Math.min(d.width, PREFERRED_WIDTH);
		}
		return d;
	}
}
