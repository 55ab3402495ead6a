/*
 * Groups undoable edits into one undo step. Each constructor registers its UndoableGroupEdit with
 * the shared UndoHandler at once. close, for example at the end of a try-with-resources block,
 * ends the group and refreshes the undo and redo actions.
 */
package net.milenix.undo;

import se.dradedex.milenix.Msg;

public class EditGroup implements AutoCloseable {

    private final UndoableGroupEdit edit;
    private boolean plainName;

    public EditGroup(UndoableGroupEdit edit) {
        this.edit = edit;
        UndoHandler.getInstance().undoableEditHappened(this, edit);
    }

    public EditGroup plainName() {
        plainName = true;
        return this;
    }

    public EditGroup(String name) {
        edit = new UndoableGroupEdit(name) {
            @Override
            public String getPresentationName() {
                // The name is computed on each request, so plainName still takes effect after
                // construction; with 3 edits the count message is appended in parentheses.
                if (!EditGroup.this.plainName && edits.size() > 1)
                    return super.getPresentationName() + " (" + Msg.get("edit.NItems", edits.size()) + ")";
                else
                    return super.getPresentationName();
            }
        };
        UndoHandler.getInstance().undoableEditHappened(this, edit);
    }

    public void close() {
        edit.end();
        UndoHandler.getInstance().update();
    }

}
