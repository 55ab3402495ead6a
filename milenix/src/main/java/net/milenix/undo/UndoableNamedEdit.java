/*
 * Undoable edit whose presentation name is fixed at construction and whose work is done by the
 * subclass's doUndo and doRedo. undo and redo first call the superclass, which checks that the
 * step is allowed and updates its state, and then run the task. Runtime exceptions pass through
 * unchanged. Checked exceptions are wrapped in UndoRedoException, because the undo and redo
 * signatures allow only unchecked exceptions.
 */
package net.milenix.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit with a name, and based on some tasks
 */
public abstract class UndoableNamedEdit extends LocalizedUndoableEdit {

    private final String presentationName;

    public UndoableNamedEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            doRedo();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        try {
            doUndo();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UndoRedoException(ex);
        }
    }

    public abstract void doUndo() throws Exception;

    public abstract void doRedo() throws Exception;
}
