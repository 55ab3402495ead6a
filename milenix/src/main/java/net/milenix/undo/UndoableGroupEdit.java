package net.milenix.undo;

/**
 * A named group of edits that are undone and redone as one step. Edits reported to the undo
 * handler while the group is the last edit and not yet ended join it.
 */
public class UndoableGroupEdit extends LocalizedCompoundEdit {

    private final String presentationName;

    public UndoableGroupEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }

}
