/*
 * Receives undoable edits either as events, as an edit with its source, or as a name with undo and
 * redo tasks.
 */
package net.milenix.undo;

import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

import net.milenix.util.Task;

public interface UndoNotifier extends UndoableEditListener {

    public void undoableEditHappened(Object source, UndoableEdit edit);

    public void undoableEditHappened(Object source, String name, Task onUndo, Task onRedo);
}
