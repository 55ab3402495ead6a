/*
 * A multi-line text area that gains the shared smart behaviour through the SmartTextComponent
 * interface. Every constructor lets the superclass build the area first and then calls makeSmart,
 * which works through the getSupport and setSupport pair kept here.
 */
package se.dradedex.component;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A text area with cut/copy/paste/select all/undo functionality. Text areas copy the font of
 * single-line fields, so they match them.
 */
public class JSmartTextArea extends JTextArea implements SmartTextComponent<JSmartTextArea> {

	/**
	 * Holds whatever makeSmart installs; null until then.
	 */
	private SmartTextComponentSupport support;
	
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
	
	@Override
	public SmartTextComponentSupport getSupport() {
		return support;
	}

	@Override
	public void setSupport(SmartTextComponentSupport support) {
		this.support = support;
	}
}
