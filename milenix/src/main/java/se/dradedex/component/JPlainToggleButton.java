package se.dradedex.component;

import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Toggle button without borders or background, the toggle twin of JPlainButton. It may show
 * another tool tip while selected.
 */
public class JPlainToggleButton extends JToggleButton {

	private String selectedToolTipText;

	public JPlainToggleButton(Icon icon, Icon rolloverIcon) {
		super(icon);
		init();
		setRolloverEnabled(true);
		setRolloverIcon(rolloverIcon);
	}

	/**
	 * Ignores border changes from outside, including look-and-feel updates.
	 */
	@Override
	public void setBorder(Border border) {
		// intentionally blank
	}

	private void init() {
		super.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusable(false);
	}

	/**
	 * The tool tip shown while the button is selected.
	 */
	public void setSelectedToolTipText(String selectedToolTipText) {
		this.selectedToolTipText = selectedToolTipText;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		if (isSelected() && selectedToolTipText != null) {
			return selectedToolTipText;
		}
		return super.getToolTipText(event);
	}
}
