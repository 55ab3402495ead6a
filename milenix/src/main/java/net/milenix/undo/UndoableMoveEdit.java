/*
 * Records the move or rename of an album object. The constructor captures the current parent, that
 * parent's path from the root, the current name and the object's index among its siblings. Undo
 * finds the old parent again by that path and moves the object back under its old name and index.
 * Redo moves it to the stored new parent, name and position. Both fire model changes on the old
 * and the new parent, and both turn IO failures into UndoRedoException.
 */
package net.milenix.undo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Msg;

/**
 * An undoable move edit
 */
public class UndoableMoveEdit extends LocalizedUndoableEdit {

    private AlbumObject ao;

    private String oldPath;

    private AlbumObject oldParent;

    private String oldName;

    private int oldPosition = -1;

    private final AlbumObject newParent;

    private final String newName;

    private final int newPosition;

    public UndoableMoveEdit(AlbumObject ao, AlbumObject newParent, String newName, int newPosition) {
        this.ao = ao;
        this.oldParent = ao.getParent();
        this.oldPath = ao.getParent().getPathFromRoot();
        this.oldName = ao.getName();
        AlbumObject parent = ao.getParent();
        if (parent != null) {
            // Index among the siblings, for example 2 for the third child; undo passes it back to
            // moveTo.
            oldPosition = parent.getChildren().indexOf(ao);
        }
        this.newParent = newParent;
        this.newName = newName;
        this.newPosition = newPosition;
    }

    @Override
    public String getPresentationName() {
        return Msg.get("edit.moveOf", ao);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        try {
            // This local shadows the oldParent field: undo resolves the parent by path, while redo
            // uses the reference stored at construction.
            AlbumObject oldParent = ((AlbumObjectImpl) getRoot(ao)).getChild(oldPath, true);
            // A failed lookup throws with the path in the message before moveTo runs, so nothing
            // is moved.
            if (oldParent == null)
                throw new NullPointerException("For child " + oldPath);
            ao.moveTo(oldParent, oldName, oldPosition);
            oldParent.fireModelChanged();
            newParent.fireModelChanged();
        } catch (IOException ex) {
            // IO failures are logged and reported to the caller as a failed undo.
            Logger.getLogger(UndoableMoveEdit.class.getName()).log(Level.SEVERE, null, ex);
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            // Redo reuses the stored references to both parents and, like undo, logs and reports IO
            // failures.
            ao.moveTo(newParent, newName, newPosition);
            oldParent.fireModelChanged();
            newParent.fireModelChanged();
        } catch (IOException ex) {
            Logger.getLogger(AlbumObjectImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw new UndoRedoException(ex);
        }
    }

    /**
     * Recurses up the parent links until it reaches an object that has no parent, and returns that
     * object.
     */
    private AlbumObject getRoot(AlbumObject ao) {
        AlbumObject parent = ao.getParent();
        if (parent == null)
            return ao;
        else
            return getRoot(parent);
    }
}
