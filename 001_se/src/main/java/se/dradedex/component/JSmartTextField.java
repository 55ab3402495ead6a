package se.dradedex.component;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A TextField with cut/copy/paste/select all/undo functionality.
 */
public class JSmartTextField extends JTextField {
	
	/**
	 * Kept so that getPopupMenu can reach the shared context menu.
	 */
	private JSmartTextComponentSupport support;

	public JSmartTextField() {
		super();
		makeSmart();
	}

	public JSmartTextField(int columns) {
		super(columns);
		makeSmart();
	}

	public JSmartTextField(String text) {
		super(text);
		makeSmart();
	}

	public JSmartTextField(String text, int columns) {
		super(text, columns);
		makeSmart();
	}

	public JSmartTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		makeSmart();
	}
	
	private void makeSmart() {
		support = new JSmartTextComponentSupport(this);
	}
	
	/**
	 * Builds the menu on the first call and returns the same one afterwards. Right-click popups
	 * then reuse it too.
	 */
	public JPopupMenu getPopupMenu() {
		return support.getPopupMenu();
	}
}
