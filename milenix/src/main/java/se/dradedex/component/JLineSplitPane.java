/*
 * Replaces the look-and-feel's divider with one that paints a single line across the middle of its
 * thickness, in the separator color of the current look and feel, or gray when that color is
 * unset.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane whose divider is drawn as a thin line.
 */
public class JLineSplitPane extends JSplitPane {

	public JLineSplitPane(int orientation) {
		super(orientation);
		setBorder(null);
		setDividerSize(5);
	}

	@Override
	public void updateUI() {
		// Installing this UI on every look-and-feel change keeps the line divider in place of the
		// default one.
		setUI(new LineSplitPaneUI());
		revalidate();
	}

	private static class LineSplitPaneUI extends BasicSplitPaneUI {
		@Override
		public BasicSplitPaneDivider createDefaultDivider() {
			return new BasicSplitPaneDivider(this) {
				@Override
				public void paint(Graphics g) {
					Color c = UIManager.getColor("Separator.foreground");
					g.setColor(c != null ? c : Color.gray);
					if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
						g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
					} else {
						g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
					}
				}
			};
		}
	}
}
