/*
 * Makes a button styled for toolbars: init turns off focus, adapts margins and font to the current
 * look and feel, and builds a hover listener. With hover style on, border and content area are
 * painted only while the mouse is over the button. When showLabel is false, text goes to the
 * tooltip instead of the button face. An action bound through setAction is watched so a later
 * "rolloverIcon" value is applied.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import se.dradedex.util.LaF;

public class JToolBarButton extends JButton {

	private boolean showLabel = true;
	private boolean hoverStyle = false;
	private MouseListener hoverListener;
	private Action listenedAction;
	private PropertyChangeListener actionPropertyListener;

	public JToolBarButton() {
		setRolloverIcon(null);
		init();
	}

	public JToolBarButton(Icon icon) {
		super(icon);
		init();
	}

	public JToolBarButton(String text) {
		super();
		init();
		setText(text);
	}

	public JToolBarButton(String text, Icon icon) {
		super(null, icon);
		init();
		setText(text);
	}

	public JToolBarButton(Action action) {
		this(action, true);
	}

	/**
	 * showLabel is set before setAction because the superclass copies the action's name through
	 * setText, which this class routes to the label or the tooltip.
	 */
	public JToolBarButton(Action action, boolean showLabel) {
		this.showLabel = showLabel;
		setAction(action);
		init();
	}

	public boolean isHoverStyle() {
		return hoverStyle;
	}

	/**
	 * The listener is attached only while hover style is on; it brings border and fill back on
	 * mouse enter and hides them on exit.
	 */
	public void setHoverStyle(boolean hoverStyle) {
		this.hoverStyle = hoverStyle;
		setBorderPainted(!hoverStyle);
		setContentAreaFilled(!hoverStyle);
		if (hoverStyle) {
			addMouseListener(hoverListener);
		} else {
			removeMouseListener(hoverListener);
		}
	}
	
	protected boolean isOnToolbar() {
		for (Component parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof JToolBar) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The hover listener is created here and then applied through setHoverStyle, so the flag value
	 * at this point decides whether it is active.
	 */
	private void init() {
		setFocusable(false);
		if (LaF.isAnyOf("Aqua")) {
			putClientProperty("JButton.buttonType", "segmentedTextured");
			putClientProperty("JButton.segmentPosition", "only");
			Font font = (Font) UIManager.getDefaults().get("Button.font");
			setFont(font.deriveFont(font.getSize2D()-2));
		} else if (LaF.isAnyOf("Windows", "FlatLaf")) {
			setMargin(new Insets(4, 6, 3, 6));
		} else {
			setMargin(new Insets(1, 2, 1, 3));
		}
		hoverListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				JToolBarButton.this.setBorderPainted(true);
				JToolBarButton.this.setContentAreaFilled(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				JToolBarButton.this.setBorderPainted(false);
				JToolBarButton.this.setContentAreaFilled(false);
			}
		};
		setHoverStyle(hoverStyle);
	}

	@Override
	public void setText(String text) {
		if (showLabel) {
			super.setText(text);
		} else {
			setToolTipText(text);
		}
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		// An opaque disabled button gets its background filled at full strength first; the
		// composite then halves the alpha of everything the superclass paints on top.
		if (!isEnabled()) {
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}
		super.paintComponent(graphics);
	}

	@Override
	public void setAction(Action action) {
		if (listenedAction != null) {
			listenedAction.removePropertyChangeListener(actionPropertyListener);
		}
		super.setAction(action);
		setPropertiesFromAction(action);
		// Each call replaces the listener on the previous action, and an action passed here must
		// not be null.
		listenedAction = action;
		actionPropertyListener = (e) ->  setPropertiesFromAction(action);
		action.addPropertyChangeListener(actionPropertyListener);		
	}

	/**
	 * Only a non-null "rolloverIcon" value replaces the rollover icon; a missing value leaves the
	 * current one in place.
	 */
	protected void setPropertiesFromAction(Action action) {
		if (action != null) {
			Icon rolloverIcon = (Icon) action.getValue("rolloverIcon");
			if (rolloverIcon != null) {
				setRolloverIcon(rolloverIcon);
			}
		}
	}
}
