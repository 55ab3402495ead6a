package se.dradedex.component;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 *
 * A Swing button that gets the rollover icon from the action's value with the key "rolloverIcon".
 *
 */
public class JRolloverButton extends JButton {

	// No initializers: setAction may run from the superclass constructor.
	private Action rolloverAction;
	private PropertyChangeListener rolloverListener;

	public JRolloverButton(Action action) {
		super(action);
	}

	public JRolloverButton() {
		super();
	}

	public JRolloverButton(Icon icon) {
		super(icon);
	}

	public JRolloverButton(String text) {
		super(text);
	}

	public JRolloverButton(String text, Icon icon) {
		super(text, icon);
	}

	@Override
	public void setAction(Action action) {
		if (rolloverAction != null) {
			rolloverAction.removePropertyChangeListener(rolloverListener);
		}
		super.setAction(action);
		setPropertiesFromAction(action);
		rolloverAction = action;
		if (action != null) {
			// Follow later changes to the action, so a rollover icon set after construction is
			// still picked up.
			rolloverListener = evt -> setPropertiesFromAction(action);
			action.addPropertyChangeListener(rolloverListener);
		}
	}

	private void setPropertiesFromAction(Action action) {
		if (action != null) {
			Icon rolloverIcon = (Icon) action.getValue("rolloverIcon");
			// A missing rollover icon leaves the current one unchanged.
			if (rolloverIcon != null) {
				setRolloverIcon(rolloverIcon);
			}
		}
	}

}
