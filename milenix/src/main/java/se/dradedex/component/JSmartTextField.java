/*
 * A single-line text field that gains the shared smart behaviour through the SmartTextComponent
 * interface, plus a change hook. Each constructor builds the field and then calls makeSmart, which
 * uses the getSupport and setSupport pair here; onChange lets callers react to text edits and
 * returns the field for chaining.
 */
package se.dradedex.component;

import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A TextField with cut/copy/paste/select all/undo functionality.
 */
public class JSmartTextField extends JTextField implements SmartTextComponent<JSmartTextField> {
	
	private SmartTextComponentSupport support;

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

	@Override
	public SmartTextComponentSupport getSupport() {
		return support;
	}

	@Override
	public void setSupport(SmartTextComponentSupport support) {
		this.support = support;
	}

	/**
	 * Runs the consumer on every change of the text.
	 */
	public JSmartTextField onChange(Consumer<DocumentEvent> consumer) {
		// The listener goes on the document present at call time, and each call adds another one,
		// so two calls run two consumers per edit. Inserts, removals and attribute changes all
		// reach the same consumer.
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				consumer.accept(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				consumer.accept(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				consumer.accept(e);
			}
		});
		return this;
	}
}
