package se.dradedex.component;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import se.dradedex.milenix.MileNix;

/**
 * A text field which accepts numbers only
 */
public class JNumberField extends JTextField {
	/**
	 * Whether negative numbers are allowed
	 */
	private boolean allowNegative = false;
	/**
	 * Whether decimal numbers are allowed
	 */
	private boolean allowDecimals = false;

	/**
	 * Creates a new number field
	 */
	public JNumberField() {
		init();
	}

	/**
	 * Creates a new number field
	 * 
	 * @param text
	 *            the initial text to display
	 */
	public JNumberField(String text) {
		super(text);
		init();
	}

	/**
	 * Creates a new number field
	 * 
	 * @param columns
	 *            the initial width of the field
	 */
	public JNumberField(int columns) {
		super(columns);
		init();
	}

	/**
	 * Creates a new number field
	 * 
	 * @param text
	 *            the initial text to display
	 * @param columns
	 *            the initial width of the field
	 */
	public JNumberField(String text, int columns) {
		super(text, columns);
		init();
	}

	/**
	 * Creates a new number field
	 * 
	 * @param doc
	 *            the document to utilize, null creates a default document
	 * @param text
	 *            the initial text to display
	 * @param columns
	 *            the initial width of the field
	 */
	public JNumberField(Document doc, String text, int columns) {
		super(doc, text, columns);
		init();
	}

	/**
	 * Are negative values allowed?
	 * 
	 * @return true if negative values are allowed
	 */
	public boolean isAllowNegative() {
		return allowNegative;
	}

	/**
	 * Sets whether negative values are allowed
	 * 
	 * @param allowNegative
	 *            true if negative values are to be allowed
	 * @return this number field, convenient for chaining output
	 */
	public JNumberField setAllowNegative(boolean allowNegative) {
		this.allowNegative = allowNegative;
		return this;
	}

	/**
	 * Are non-integers allowed?
	 * 
	 * @return true if decimal numbers are allowed
	 */
	public boolean isAllowDecimals() {
		return allowDecimals;
	}

	/**
	 * Sets whether decimal numbers are allowed
	 * 
	 * @param allowDecimals
	 *            true if decimal numbers are to be allowed
	 * @return this number field, convenient for chaining output
	 */
	public JNumberField setAllowDecimals(boolean allowDecimals) {
		this.allowDecimals = allowDecimals;
		return this;
	}

	private void init() {
		// The document must be an AbstractDocument, or this cast throws.
		AbstractDocument doc = (AbstractDocument) getDocument();
		doc.setDocumentFilter(new NumberFilter());
		setHorizontalAlignment(JTextField.RIGHT);
	}

	private class NumberFilter extends DocumentFilter {
		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
				throws BadLocationException {
			if (text == null)
				text = "";

			// The whole resulting text is validated, not just the inserted piece. A rejected edit
			// leaves the document unchanged and beeps. Null text counts as a pure deletion.
			StringBuilder newText = new StringBuilder();
			newText.append(getDocument().getText(0, getDocument().getLength()));
			newText.replace(offset, offset + length, text);

			if (test(newText.toString()))
				fb.replace(offset, length, text, attr);
			else {
				MileNix.logger.fine("JNumberField: Trying to insert illegal string: \"" + newText.toString()
						+ "\" allowsNegative: " + allowNegative + " allowsDecimals: " + allowDecimals);
				Toolkit.getDefaultToolkit().beep();
			}
		}

		/**
		 * Test if the input is allowed.
		 * 
		 * @param text
		 *            the text to test
		 * @return true if it is allowed, false otherwise
		 */
		private boolean test(String text) {
			// Empty text is allowed so the field can be cleared. A lone "-" is allowed when
			// negatives are, so a minus can be typed into an empty field.
			if (text.isEmpty())
				return true;
			if (allowNegative && text.equals("-"))
				return true;
			// Checked before parsing because "-5" would parse. This also rejects exponents such as
			// "1e-5".
			if (!allowNegative && text.contains("-"))
				return false;

			try {
				// With decimals on, anything Double.parseDouble accepts passes, e.g. "1e5" or
				// "Infinity". Otherwise values beyond 2147483647 are rejected and a leading "+" is
				// accepted.
				if (allowDecimals)
					Double.parseDouble(text);
				else
					Integer.parseInt(text);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}
}
