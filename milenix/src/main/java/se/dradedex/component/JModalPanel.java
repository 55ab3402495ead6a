/*
 * Covers a JDialog or JFrame with a half-transparent black panel on the popup layer of its layered
 * pane, so it acts like a modal dialog inside the window. The window is given directly, or found
 * later once a given component gets a window ancestor. init then sizes the panel to the layered
 * pane and keeps it that size on every resize. activate shows the panel and close removes it; a
 * press on the bare panel or Escape anywhere in the window also calls close.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.util.LambdaAction;

/**
 * Mimics a modal dialog inside the current window by placing a translucent
 * panel on the window's popup layer.
 */
public class JModalPanel<T extends Window> extends JPanel {
	protected T window;
	private Component lastFocusOwner;

	/**
	 * Only JDialog and JFrame have a layered pane reachable here; any other window, or a null
	 * window before init has run, throws.
	 */
	public JLayeredPane getLayeredPane() {
		if (window instanceof JDialog)
			return ((JDialog) window).getLayeredPane();
		else if (window instanceof JFrame)
			return ((JFrame) window).getLayeredPane();
		else
			throw new IllegalArgumentException(
					"Window must be either JDialog or JFrame. Is " + window);
	}

	public Container getContentPane() {
		if (window instanceof JDialog)
			return ((JDialog) window).getContentPane();
		else if (window instanceof JFrame)
			return ((JFrame) window).getContentPane();
		else
			throw new IllegalArgumentException(
					"Window must be either JDialog or JFrame. Is " + window);
	}

	private JLayeredPane layeredPane() {
		return getLayeredPane();
	}

	public JModalPanel(T window) {
		init(window);
	}

	@SuppressWarnings("unchecked")
	public JModalPanel(JComponent panel) {
		// init runs only when the parent changed and a window ancestor now exists; the ancestor is
		// cast to T unchecked.
		panel.addHierarchyListener(he -> {
			if ((he.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0
					&& SwingUtilities.getWindowAncestor(panel) != null)
				init((T) SwingUtilities.getWindowAncestor(panel));
		});
	}

	private void init(T window) {
		this.window = window;
		setBounds(layeredPane().getBounds());
		getLayeredPane().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				setBounds(layeredPane().getBounds());
			}
		});
		setBackground(new Color(0, 0, 0, 128));
		setOpaque(false);
		// The 80 pixel top inset pushes the panel's content down from the top edge of the window.
		setBorder(BorderFactory.createEmptyBorder(80, 0, 0, 0));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Component deepest = SwingUtilities.getDeepestComponentAt(
						JModalPanel.this, e.getX(), e.getY());
				// Presses that land on a child component are ignored, so only clicks on the dimmed
				// area outside the content close the panel.
				if (deepest == JModalPanel.this)
					close();
			}
		});
		registerKeyboardAction(new LambdaAction(() -> close()), "close",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus is saved on show and returned on hide, so closing puts the keyboard focus back
		// where it was before activate.
		FocusManager mgr = FocusManager.getCurrentManager();
		if (visible)
			lastFocusOwner = mgr.getFocusOwner();
		else if (lastFocusOwner != null)
			lastFocusOwner.requestFocusInWindow();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The panel is non-opaque, so Swing paints nothing behind it; filling with the alpha 128
		// background here gives the dimmed look.
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void activate() {
		// Removing first keeps repeated activate calls from adding the panel to the layer twice.
		layeredPane().remove(this);
		layeredPane().add(this, JLayeredPane.POPUP_LAYER);
		setVisible(true);
	}

	public void close() {
		setVisible(false);
		layeredPane().remove(this);
	}
}
