package se.dradedex.component;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.Document;

public class JSmartTextArea extends JTextArea {
	
	/**
	 * Text areas copy the font of this shared field, so they match single-line fields.
	 */
	private static JTextField dummyTextField = new JTextField();
	
	public JSmartTextArea() {
		super();
		makeSmart();
	}

	public JSmartTextArea(int rows, int columns) {
		super(rows, columns);
		makeSmart();
	}

	public JSmartTextArea(String text) {
		super(text);
		makeSmart();
	}

	public JSmartTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
		makeSmart();
	}

	public JSmartTextArea(Document doc) {
		super(doc);
		makeSmart();
	}

	public JSmartTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
		makeSmart();
	}
	
	private void makeSmart() {
		setFont(dummyTextField.getFont());
		// The support object registers itself as a listener on this component, so it stays
		// reachable without a field.
		new JSmartTextComponentSupport(this);
	}
}
