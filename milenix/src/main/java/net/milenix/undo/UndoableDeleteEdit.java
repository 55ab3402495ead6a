/*
 * Records the deletion of an album object so that it can be undone and redone. The constructor
 * must run while the object is still among its parent's children, because it captures the parent's
 * path from the root and the object's index. Undo finds the parent by that path, recreates the
 * object's directory, reinserts the object at the saved index and fires a model change. Redo
 * deletes the object again.
 */
package net.milenix.undo;

import java.io.IOException;
import java.util.HashSet;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PermissionException;

/**
 * An undoable delete edit
 */
public class UndoableDeleteEdit extends LocalizedUndoableEdit {

    private final AlbumObject ao;

    private final String parentPath;

    private final int position;

    public UndoableDeleteEdit(AlbumObject ao) {
        this.ao = ao;
        AlbumObject parent = ao.getParent();
        parentPath = parent.getPathFromRoot();
        position = parent.getChildren().indexOf(ao);
        // An index of -1 means the object is not among its parent's children, so construction
        // fails at once.
        if (position == -1)
            throw new RuntimeException("-1 index for " + ao);
    }

    @Override
    public String getPresentationName() {
        return Msg.get("edit.deletionOf", ao.getName());
    }

    @Override
    public void undo() throws CannotUndoException {
        // super.undo throws CannotUndoException when this edit cannot be undone now, before any
        // file is touched.
        super.undo();
        try {
            // getRoot climbs ao's parent links, and the saved path is resolved against that root.
            AlbumObject parent = ((AlbumObjectImpl) getRoot(ao)).getChild(parentPath, true);
            ao.getFile().mkdir();
            HashSet<AlbumObject> set = new HashSet<AlbumObject>();
            set.add(ao);
            parent.add(position, set);
            parent.fireModelChanged();
        } catch (IOException ex) {
            throw new UndoRedoException(ex);
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            // The parent is read before delete so that the model change can be fired on it
            // afterwards.
            AlbumObject parent = ao.getParent();
            ao.delete();
            parent.fireModelChanged();
        } catch (IOException | PermissionException ex) {
            throw new UndoRedoException(ex);
        }
    }

    private AlbumObject getRoot(AlbumObject ao) {
        AlbumObject parent = ao.getParent();
        if (parent == null)
            return ao;
        else
            return getRoot(parent);
    }

}
