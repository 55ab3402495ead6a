package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * A button with an arrow at its right edge. A click on the arrow opens a menu of further
 * actions; a click elsewhere performs the button's own action.
 */
public class JPopupButton extends JButton {

	private static final int ARROW_AREA = 16;

	private final JPopupMenu popup = new JPopupMenu();

	public JPopupButton(Action action) {
		super(action);
	}

	/**
	 * Adds a menu entry for the given action.
	 */
	public void add(Action action) {
		popup.add(action);
	}

	public JPopupMenu getPopup() {
		return popup;
	}

	private boolean isOnArrow(MouseEvent e) {
		return e.getX() >= getWidth() - ARROW_AREA;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isOnArrow(e) && isEnabled()) {
			// The press does not reach the button model, so the button's own action does not fire.
			if (popup.getComponentCount() > 0) {
				popup.show(this, 0, getHeight());
			}
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (!isPreferredSizeSet()) {
			d.width += ARROW_AREA;
		}
		return d;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(UIManager.getColor(isEnabled() ? "Button.foreground" : "Button.disabledText"));
		int cx = getWidth() - ARROW_AREA / 2 - 2;
		int cy = getHeight() / 2;
		g.fillPolygon(new int[] { cx - 4, cx + 4, cx }, new int[] { cy - 2, cy - 2, cy + 3 }, 3);
	}
}
