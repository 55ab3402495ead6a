package se.dradedex.component;

import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.text.Document;

/**
 * A text field which shows its border only while it has focus
 */
public class JNiceTextField extends JSmartTextField {
	private Border originalBorder;
	private Border emptyBorder;

	/**
	 * Creates a new nice text field with no content
	 * 
	 */
	public JNiceTextField() {
		init();
	}

	/**
	 * Creates a new nice text field set to a specific size
	 * 
	 * @param length
	 *            the length to use
	 */
	public JNiceTextField(int length) {
		super(length);
		init();
	}

	/**
	 * Creates a new nice text field with a custom document
	 * 
	 * @param doc
	 *            the document to use
	 */
	public JNiceTextField(Document doc) {
		super(doc, "", 0);
		init();
	}

	private void init() {
		putClientProperty("spelling", true);
		// The superclass must have set a border. Its insets are overwritten in place by the look
		// and feel border below. If that border is missing or not an AbstractBorder, the exception
		// is ignored and the original insets stay.
		originalBorder = getBorder();
		Insets in = originalBorder.getBorderInsets(this);

		// Take the insets of the look and feel's text field border, so that
		// the unfocused empty border has the same size and the text does not
		// shift when focus changes.
		try {
			AbstractBorder border = (AbstractBorder) UIManager
					.getLookAndFeelDefaults().getBorder("TextField.border");
			border.getBorderInsets(this, in);
		} catch (Exception e) {
		}
		emptyBorder = BorderFactory.createEmptyBorder(in.top, in.left,
				in.bottom, in.right);
		setBorder(emptyBorder);
		registerKeyboardAction(null,
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
				JComponent.WHEN_FOCUSED);
		registerKeyboardAction(null,
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
				JComponent.WHEN_FOCUSED);
		// This throws if the field is not inside a focus cycle root, which a window always is.
		addActionListener(e -> {
			// Also tab to next widget when return is pressed.
			getFocusCycleRootAncestor().transferFocus();
		});
		// Both borders share the same insets, so swapping them does not move the text.
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				setBorder(originalBorder);
			}

			public void focusLost(FocusEvent e) {
				setBorder(emptyBorder);
			}
		});
	}
}
