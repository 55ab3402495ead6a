package se.dradedex.explorer;

import java.awt.BorderLayout;

/**
 * A FileNameEditor that temporarily replaces the editor of a MileNixObject and
 * restores the previous one when editing ends.
 */
public class TemporaryFileNameEditor extends FileNameEditor {
	/**
	 * Keeps track of the editor to restore when editing is done.
	 */
	private MileNixObject.LabelEditor oldEditor;
	
	/**
	 * Default constructor.
	 * 
	 * @param jao the MileNixObject that contains this LabelEditor.
	 */
	public TemporaryFileNameEditor(MileNixObject jao) {
		super(jao);
		// Saved in the constructor, so install and uninstall both swap back to the editor that was
		// active when this one was created.
		oldEditor = jao.editor;
	}
	
	/**
	 * Installs this editor as a replacement for the one already installed.
	 */
	public void install() {
		jao.editor = this;
		jao.remove(oldEditor);
		jao.add(this, BorderLayout.CENTER);
	}
	
	private void uninstall() {
		jao.editor = oldEditor;
		jao.remove(this);
		jao.add(oldEditor, BorderLayout.CENTER);
		jao.validate();
	}
	
	/**
	 * Controls whether this editor is in edit mode or not. When editing ends,
	 * the previous editor is restored.
	 * 
	 * @param editing
	 */
	void setEditing(boolean editing) {
		if(!editing) {
			// The old editor is restored before the superclass finishes editing, so it is already
			// back in place when editing ends.
			uninstall();
		}
		super.setEditing(editing);
	}
}
