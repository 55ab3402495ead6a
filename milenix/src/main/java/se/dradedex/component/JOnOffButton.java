package se.dradedex.component;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A borderless toggle button which takes its rollover and selected icons from
 * its action.
 */
public class JOnOffButton extends JToggleButton {
	// No initializers: setAction runs from the super constructor before they would.
	private Action listenedAction;
	private PropertyChangeListener actionIconListener;
	public JOnOffButton(Action a) {
		super(a);
		init();
	}

	private void init() {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	@Override
	public void setAction(Action a) {
		// The super constructor also calls this. Each call adds a listener, and the listener added
		// to the earlier action is removed.
		if (listenedAction != null)
			listenedAction.removePropertyChangeListener(actionIconListener);
		super.setAction(a);
		setPropertiesFromAction(a);
		listenedAction = a;
		if (a != null) {
			actionIconListener = evt -> setPropertiesFromAction(a);
			a.addPropertyChangeListener(actionIconListener);
		}
	}

	protected void setPropertiesFromAction(Action action) {
		if (action != null) {
			// A missing icon leaves the current one unchanged. A value that is not an Icon throws.
			Icon rolloverIcon = (Icon) action.getValue("rolloverIcon");
			if (rolloverIcon != null)
				setRolloverIcon(rolloverIcon);
			Icon selectedIcon = (Icon) action.getValue("selectedIcon");
			if (selectedIcon != null)
				setSelectedIcon(selectedIcon);
		}
	}

}
