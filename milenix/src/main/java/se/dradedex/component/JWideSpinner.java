package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * Widens the spinner's preferred size by extraWidth pixels, keeping its height; the one-argument
 * constructor uses 8, so a 60-pixel-wide spinner prefers 68.
 */
public class JWideSpinner extends JSpinner {

	private int extraWidth = 16;

	public JWideSpinner(SpinnerModel model) {
		this(model, 8);
	}

	public JWideSpinner(SpinnerModel model, int extraWidth) {
		super(model);
		this.extraWidth = extraWidth;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension prefSize = super.getPreferredSize();
		return new Dimension(prefSize.width + extraWidth, prefSize.height);
	}
}
