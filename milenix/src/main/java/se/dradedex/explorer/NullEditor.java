/*
 * Placeholder label editor that ignores editing, selection and refresh, but takes the same space
 * as a file-name editor.
 */
package se.dradedex.explorer;

import java.awt.Dimension;

class NullEditor extends MileNixObject.LabelEditor {

	private static Dimension preferredSize;

	public NullEditor(MileNixObject jao) {
		super(jao);
		// The size is measured once, from a FileNameEditor for the first object built, and shared
		// by every later instance.
		if (preferredSize == null) {
			MileNixObject.LabelEditor templateEditor = new FileNameEditor(jao);
			preferredSize = templateEditor.getPreferredSize();
		}
		setPreferredSize(preferredSize);
	}

	@Override
	void setEditing(boolean editing) { }

	@Override
	void refresh() { }

	@Override
	boolean isEditing() {
		return false;
	}

	@Override
	void setSelected(boolean selected) { }

}
