/*
 * Edits an object's title as text, saving it to the underlying album object and tracing each edit.
 */
package se.dradedex.explorer;

import java.awt.Color;
import java.io.IOException;

import javax.swing.UIManager;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

class TitleEditor extends AbstractEditor {

	public TitleEditor(MileNixObject jao) {
		super(jao);
	}

	public String readText() {
		return ao.getTitle();
	}

	public void writeText(String text) throws IOException {
		ao.setTitle(text);
		Tracer.getInstance().trace("title edited", "location:explorer");
	}

	public String getPromptText() {
		return Msg.get("ui.addTitle");
	}

	@Override
	protected Color getTextColor() {
		// Uses the look-and-feel link color when one is defined, otherwise plain blue.
		Color col = UIManager.getColor("link.foreground");
		return (col != null) ? col : Color.blue;
	}

}
