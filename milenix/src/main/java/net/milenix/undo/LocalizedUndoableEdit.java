/*
 * Base for single edits that builds undo and redo labels from the edit.undo and edit.redo
 * messages, followed by a space and the presentation name when that name is not empty.
 */
package net.milenix.undo;

import javax.swing.undo.AbstractUndoableEdit;

import se.dradedex.milenix.Msg;

abstract class LocalizedUndoableEdit extends AbstractUndoableEdit {

    @Override
    public String getUndoPresentationName() {
        String name = getPresentationName();
        return Msg.get("edit.undo") + ("".equals(name) ? "" : " " + name);
    }

    @Override
    public String getRedoPresentationName() {
        String name = getPresentationName();
        return Msg.get("edit.redo") + ("".equals(name) ? "" : " " + name);
    }

}
