package se.dradedex.component;

import javax.swing.JComboBox;

/**
 * A better combo box that looks best on Mac (and Windows as well)
 *
 */
public class JSmartComboBox extends JComboBox {

	public JSmartComboBox() {
		// Aqua property asking for a pop-down list instead of one that opens over the selection.
		putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
	}
}
