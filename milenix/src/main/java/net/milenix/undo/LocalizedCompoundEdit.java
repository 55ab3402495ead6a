/*
 * Builds undo and redo labels for compound edits from the localized edit.undo and edit.redo
 * messages, adding the presentation name after a space unless it is empty.
 */
package net.milenix.undo;

import javax.swing.undo.CompoundEdit;

import se.dradedex.milenix.Msg;

class LocalizedCompoundEdit extends CompoundEdit {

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
