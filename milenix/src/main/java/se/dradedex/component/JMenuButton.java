package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.dradedex.milenix.ActionTracker;
import se.dradedex.milenix.Icons;

/**
 * This class is a button that asks for an action, but displays a menu. If the
 * attached action is null, then clicking the button displays the attached menu.
 * If an action is attached, then clicking the left half of the button performs
 * the action, while clicking the right half displays the menu. Meant to be used
 * with a JToolBar.
 */
public class JMenuButton extends JToolBarButton {
	/**
	 * The menu to display
	 */
	protected JPopupMenu menu = new JPopupMenu();
	/**
	 * The default action
	 */
	protected Action defaultAction;
	/**
	 * The point last clicked in
	 */
	protected Point plantPoint;
	/**
	 * Every action added to the menu. Without a default action, the button is enabled only while
	 * at least one of these is.
	 */
	private List<Action> actions = new ArrayList<Action>();
	private final static String PLACEHOLDER = "  ";
	private static final Icon rightIcon = Icons.get("triangle-down2");
	/**
	 * Ignored when a default action exists, because that action then drives the button's state.
	 */
	private PropertyChangeListener listener = pce -> {
		if ("enabled".equals(pce.getPropertyName()) && defaultAction == null)
			// If all actions are disabled, then disable this button
			setEnabled(actions.stream().anyMatch(a -> a.isEnabled()));
	};

	/**
	 * Creates an empty JMenuButton
	 */
	public JMenuButton() {
		super("");
		// This call goes through the override below, so the label becomes just the two-space
		// placeholder, which leaves room for the triangle.
		setText("");
		init();
	}

	/**
	 * Creates a JMenuButton with a text
	 * 
	 * @param text
	 *            the text of the button
	 */
	public JMenuButton(String text) {
		super(text);
		init();
	}

	/**
	 * Creates a JMenuButton with as icon
	 * 
	 * @param icon
	 *            the icon to display
	 */
	public JMenuButton(Icon icon) {
		super(icon);
		setText("");
		init();
	}

	/**
	 * Creates a JMenuButton with an attached action
	 * 
	 * @param defaultAction
	 *            the action to attach
	 */
	public JMenuButton(Action defaultAction) {
		this.defaultAction = defaultAction;
		configurePropertiesFromAction(defaultAction);
		setPropertiesFromAction(defaultAction);
		// A null action throws here; use another constructor for a menu-only button.
		defaultAction.addPropertyChangeListener(evt -> {
			configurePropertiesFromAction(defaultAction);
			setPropertiesFromAction(defaultAction);
		});
		init();
	}

	@Override
	public void setText(String text) {
		// Non-empty text gets a separating space plus the placeholder, e.g. "Edit" becomes "Edit
		// ", and empty text becomes "  ". Null is passed through unpadded.
		if (text != null) {
			if (text.length() > 0)
				text = text + " ";
			text = text + PLACEHOLDER;
			super.setText(text);
			if (PLACEHOLDER.equals(getToolTipText()))
				setToolTipText(null);
		} else
			super.setText(text);
	}

	@Override
	public Component add(Component c) {
		// Components go into the popup menu, not onto the button.
		return menu.add(c);
	}

	/**
	 * Attach an action to the menu
	 * 
	 * @param a
	 *            the action to attach
	 * @return a menu item
	 */
	public JMenuItem add(Action a) {
		actions.add(a);
		a.addPropertyChangeListener(listener);
		return menu.add(new ActionTracker(a));
	}

	/**
	 * Attach some actions to the menu
	 * 
	 * @param actions
	 *            the actions to add
	 */
	public void addActions(Action... actions) {
		for (Action a : actions)
			add(a);
	}

	/**
	 * Get the attached menu
	 * 
	 * @return the menu
	 */
	public JPopupMenu getMenu() {
		return menu;
	}

	/**
	 * Set a new menu
	 * 
	 * @param menu
	 *            the menu to set
	 */
	public void setMenu(JPopupMenu menu) {
		this.menu = menu;
	}

	/**
	 * Show or hide the associated menu
	 * 
	 * @param visible
	 *            true to display the menu, false to hide
	 */
	public void setMenuVisible(boolean visible) {
		// Acts only on a change of state. onShowMenu runs before the menu opens below the button.
		if (menu.isShowing() && !visible)
			menu.setVisible(false);
		else if (!menu.isShowing() && visible) {
			onShowMenu();
			menu.show(this, 0, getHeight());
		}
	}

	private void init() {
		addActionListener(e -> {
			// plantPoint is the position of the preceding mouse press. With a width of 40, presses
			// at x 0 to 19 run the default action and presses at 20 to 39 open the menu.
			if (defaultAction != null && (plantPoint == null || plantPoint.x < getWidth() / 2))
				defaultAction.actionPerformed(e);
			else
				setMenuVisible(true);
			plantPoint = null;
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				plantPoint = e.getPoint();
			}
		});
	}

	/**
	 * This method is called just before the menu is shown. Subclasses can
	 * override this to e.g. dynamically fill the menu.
	 */
	protected void onShowMenu() {
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// The triangle sits against the right inset, centred vertically. Only an ImageIcon is
		// dimmed to half opacity when disabled. The graphics copy keeps that composite out of
		// later painting.
		if (rightIcon != null) {
			Insets insets = getInsets();
			int x = getWidth() - insets.right - rightIcon.getIconWidth();
			int y = (getHeight() - rightIcon.getIconHeight()) / 2;

			ButtonModel model = getModel();
			Graphics2D g2 = (Graphics2D) g.create();
			if (!model.isEnabled() && rightIcon instanceof ImageIcon)
				g2.setComposite(AlphaComposite
						.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			rightIcon.paintIcon(this, g2, x, y);
			g2.dispose();
		}
	}
}
