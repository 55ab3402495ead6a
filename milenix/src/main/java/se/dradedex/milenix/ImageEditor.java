/*
 * Shared holder for one Swing edit Action, reached through a single instance created lazily by
 * getInstance; the action stays null until setEditAction is called.
 */
package se.dradedex.milenix;

import javax.swing.Action;

public class ImageEditor {
	private Action editAction;
	private static ImageEditor theInstance = null;


	private ImageEditor() {
		// Prevent instantiation
	}

	public Action getEditAction() {
		return editAction;
	}

	public void setEditAction(Action editAction) {
		this.editAction = editAction;
	}

	public static ImageEditor getInstance() {
		if (theInstance == null)
			theInstance = new ImageEditor();
		return theInstance;
	}
}
