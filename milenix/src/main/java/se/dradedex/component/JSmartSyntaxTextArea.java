/*
 * Sets up an RSyntaxTextArea for HTML editing and holds a SmartTextComponentSupport for the
 * SmartTextComponent interface. Every constructor ends in initialize, which applies the library's
 * bundled dark theme under a dark look and feel, calls makeSmart, and sets HTML syntax, a
 * vertical-line insert caret and the look and feel's text area background.
 */
package se.dradedex.component;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.UIManager;
import javax.swing.text.Document;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.CaretStyle;

import se.dradedex.util.LaF;

/**
 *
 * A syntax text area with smart text component support.
 * 
 */
public class JSmartSyntaxTextArea extends RSyntaxTextArea implements SmartTextComponent<JSmartSyntaxTextArea> {

	private SmartTextComponentSupport support;

	public JSmartSyntaxTextArea() {
		initialize();
	}

	public JSmartSyntaxTextArea(int rows, int columns) {
		super(rows, columns);
		initialize();
	}

	public JSmartSyntaxTextArea(String text) {
		super(text);
		initialize();
	}

	public JSmartSyntaxTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
		initialize();
	}

	public JSmartSyntaxTextArea(Document doc) {
		// Replaces the document the superclass constructor created.
		setDocument(doc);
		initialize();
	}

	public JSmartSyntaxTextArea(Document doc, String text, int rows,
		 int columns) {
		super(text, rows, columns);
		setDocument(doc);
		initialize();
	}

	private void initialize() {
		if (LaF.isDark()) {
			try (InputStream in = RSyntaxTextArea.class.getResourceAsStream(
				"/org/fife/ui/rsyntaxtextarea/themes/dark.xml")) {
				Theme darkTheme = Theme.load(in);
				darkTheme.apply(this);
			} catch (IOException ioe) {
				// On failure the trace is printed and the default theme stays.
				ioe.printStackTrace(System.err);
			}
		}
		makeSmart();
		setSyntaxEditingStyle("text/html");
		setHighlightCurrentLine(false);
		setCaretStyle(INSERT_MODE, CaretStyle.VERTICAL_LINE_STYLE);
		// Set after the theme, so the look and feel's background overrides the theme's background.
		setBackground(UIManager.getColor("TextArea.background"));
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
