/*
 * Edits an object's keywords as text: each saved text is merged into the shared known-keywords
 * list, and the edit area autocompletes from that same list.
 */
package se.dradedex.explorer;

import java.awt.Color;
import java.io.IOException;

import javax.swing.JTextArea;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.WordList;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.StringUtil;

class KeywordsEditor extends AbstractEditor {

	public static final Color keywordsColor = new Color(0x00, 0x80, 0x00);

	public KeywordsEditor(MileNixObject jao) {
		super(jao);
	}

	public String readText() {
		return ao.getKeywords();
	}

	public void writeText(String text) throws IOException {
		ao.setKeywords(text);
		// Takes the keywords as stored after the set call and splits them into a set before
		// merging, so the autocompleter gets each word once.
		WordList knownKeywords = jao.context.context.knownKeywords;
		knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));
		Tracer.getInstance().trace("keywords edited", "location:explorer");
	}

	public String getPromptText() {
		return Msg.get("ui.addKeywords");
	}

	@Override
	protected Color getTextColor() {
		return keywordsColor;
	}

	@Override
	protected JTextArea getEditArea() {
		// The area and its autocompleter are built on the first call only; later calls return the
		// cached area.
		if (editArea == null) {
			super.getEditArea();
			new Autocompleter(editArea, jao.context.context.knownKeywords);
			editArea.setToolTipText(Msg.get("edit.keywordsToolTip"));
		}
		return editArea;
	}

}
