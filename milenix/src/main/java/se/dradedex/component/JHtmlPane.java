/*
 * Displays HTML fragments as read-only, unfocusable, transparent text in a sans-serif font sized
 * relative to 3. Under a dark look and feel, links are colored light blue.
 */
package se.dradedex.component;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import se.dradedex.util.LaF;

/**
 * Non-editable, transparent HTML text. toString uses the last string passed to setText. Equality
 * and hash are by identity, as containers look their components up by equals.
 */
@SuppressWarnings("serial")
public class JHtmlPane extends JTextPane {

	/**
	 * The last string given to setText, with null stored as "".
	 */
	private String text = "";

	public JHtmlPane() {
		init();
		super.hashCode();
	}

	public JHtmlPane(String htmlText) {
		init();
		setHtmlText(htmlText);
	}

	public JHtmlPane(String htmlText, int relFontSize) {
		init();
		setHtmlText(htmlText, relFontSize);
	}

	public void setHtmlText(String htmlText) {
		setHtmlText(htmlText, 1);
	}

	@Override
	public void setText(String t) {
		super.setText(t);
		text = t != null ? t : "";
	}

	public void setHtmlText(String htmlText, int relFontSize) {
		// The font size is 3 + relFontSize, so the default of 1 gives HTML size 4 and -1 gives
		// size 2.
		String in = "<html><body><font face=\"sansserif\" size=" + (3 + relFontSize) + ">" + htmlText + "</font></body></html>";
		setText(in);
	}

	private void init() {
		// Makes the pane use its component font and foreground wherever the HTML does not set
		// them.
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		setFocusable(false);
		setContentType("text/html");
		setOpaque(false);
		setEditable(false);
		if (LaF.isDark()) {
			HTMLEditorKit kit = new HTMLEditorKit();
			setEditorKit(kit);
			StyleSheet modSheet = ((HTMLDocument) getDocument()).getStyleSheet();
			// The rule goes into this document's own stylesheet.
			modSheet.addRule("A {color:#589df6}");
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final JHtmlPane other = (JHtmlPane) obj;
		// Two panes are equal only when they are the same object.
		return this == other;
	}

	@Override
	public String toString() {
		return text;
	}

}
