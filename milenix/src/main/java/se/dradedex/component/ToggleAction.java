package se.dradedex.component;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * An action with a selected state, kept under SELECTED_KEY, so toggle buttons and check box or
 * radio button menu items made from it follow and set that state.
 */
public abstract class ToggleAction extends AbstractAction {

	public ToggleAction() {
		putValue(SELECTED_KEY, Boolean.FALSE);
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	public JCheckBoxMenuItem createJCheckBoxMenuItem() {
		return new JCheckBoxMenuItem(this);
	}

	public JRadioButtonMenuItem createJRadioButtonMenuItem() {
		return new JRadioButtonMenuItem(this);
	}
}
