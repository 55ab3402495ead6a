/*
 * Adds undo, clipboard handling, a popup menu, HTML editing and spell checking to a text component
 * through default methods that delegate to a SmartTextComponentSupport held by the implementer.
 * makeSmart must run first, because it creates that support and every other default except
 * setInitialText dereferences getSupport() without a null check. The setters return this cast to
 * T, which assumes the implementing class is a T, so that calls can be chained on the concrete
 * component.
 */
package se.dradedex.component;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public interface SmartTextComponent<T extends JTextComponent> extends SupportsSpelling<T> {

	/**
	 * Dummy used to get same font as normal text fields.
	 */
	static JTextField dummyTextField = new JTextField();

	SmartTextComponentSupport getSupport();
	void setSupport(SmartTextComponentSupport support);

	@SuppressWarnings("unchecked")
	default T setAllowHTMLEditing(boolean allow) {
		getSupport().setAllowHTMLEditing(allow);
		return (T) this;
	}

	default boolean isAllowHTMLEditing() {
		return getSupport().isAllowHTMLEditing();
	}

	@SuppressWarnings("unchecked")
	default T setFullHTMLEditing(boolean allow) {
		getSupport().setFullHTMLEditing(allow);
		return (T) this;
	}

	default boolean isFullHTMLEditing() {
		return getSupport().isFullHTMLEditing();
	}

	default JPopupMenu getPopupMenu() {
		return getSupport().getPopupMenu();
	}


	/**
	 * Provided by the implementing text component.
	 */
	void setText(String text);

	/**
	 * Provided by the implementing text component.
	 */
	void setFont(Font font);
	
	/**
	 * Provided by the implementing text component.
	 */
	void registerKeyboardAction(ActionListener listener, KeyStroke key, int condition);

	/**
	 * Set text then discard undo.
	 */
	default void setInitialText(String text) {
		setText(text);
		// The support's document listener records setText as undoable edits. Discarding them stops
		// undo from going back past the initial value, and the null check lets this run before
		// makeSmart.
		if (getSupport() != null)
			getSupport().getUndoManager().discardAllEdits();
	}

	default void makeSmart() {
		// Copies a plain JTextField's font so that other text components match single-line fields.
		setFont(dummyTextField.getFont());

		// The support's constructor binds keys, listeners and actions on this object, so the
		// implementer must be a JTextComponent or this cast fails.
		setSupport(new SmartTextComponentSupport((JTextComponent) this));

		/* Swallow Ctrl-Shift-O while focused */
		registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_O,
				InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
	}

	@Override
	public default boolean isSpelling() {
		return getSupport().isSpelling();
	}

	@SuppressWarnings("unchecked")
	@Override
	public default T setSpelling(boolean doCheck) {
		getSupport().setSpelling(doCheck);
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public default T spelling() {
		return setSpelling(true);
	}
	
	
}
