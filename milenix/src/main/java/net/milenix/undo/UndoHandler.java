package net.milenix.undo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import net.milenix.util.Task;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The class that handles undo and redo
 *
 */
public class UndoHandler implements UndoNotifier {

    /**
     * Lazy singleton without synchronization, so first access is expected from one thread, such as
     * the event thread.
     */
    private static UndoHandler theInstance;

    private static DummyNotifier dummyNotifier;

    private final MyUndoManager undoManager = new MyUndoManager();

    private final UpdateableAction undoAction = new UpdateableAction(null, Icons.small("undo")) {

        // Undo accelerator is menu shortcut key + Z
        {
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                    KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Undo failures wrapped as UndoRedoException are shown to the user; finally
                // refreshes both actions even on failure.
                undoManager.undo();
            } catch (UndoRedoException ex) {
                Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
            } finally {
                undoAction.update();
                redoAction.update();
            }
        }

        @Override
        public void update() {
            setEnabled(undoManager.canUndo());
            // When nothing can be undone the label falls back to the plain localized word instead
            // of the manager's default text.
            putValue(Action.NAME, isEnabled() ? undoManager.getUndoPresentationName() : Msg.get("edit.undo"));
        }

    };

    private final UpdateableAction redoAction = new UpdateableAction(null, Icons.small("redo")) {

        // Redo accelerator is shift + menu shortcut key + Z
        {
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                    KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Mirrors undo: errors shown in a dialog, and both actions refreshed in every
                // case.
                undoManager.redo();
            } catch (UndoRedoException ex) {
                Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
            } finally {
                undoAction.update();
                redoAction.update();
            }
        }

        @Override
        public void update() {
            setEnabled(undoManager.canRedo());
            putValue(Action.NAME, isEnabled() ? undoManager.getRedoPresentationName() : Msg.get("edit.redo"));
        }

    };

    private UndoHandler() {
        // Gives the actions their names and disabled state before the first edit
        update();
    }

    public static UndoHandler getInstance() {
        if (theInstance == null) {
            theInstance = new UndoHandler();
        }
        return theInstance;
    }

    public static UndoNotifier getDummyNotifier() {
        if (dummyNotifier == null) {
            dummyNotifier = new DummyNotifier();
        }
        return dummyNotifier;
    }

    public Action getUndoAction() {
        return undoAction;
    }

    public Action getRedoAction() {
        return redoAction;
    }

    /**
     * Removes all edits and resets the state of undo and redo
     */
    public void discardAllEdits() {
        undoManager.discardAllEdits();
        undoAction.update();
        redoAction.update();
    }

    public void update() {
        undoAction.update();
        redoAction.update();
    }

    /**
     * Called when there is a new edit made. Ignored if the edit is just an undo or redo.
     *
     * @param ue the edit event
     */
    public void undoableEditHappened(UndoableEditEvent ue) {
        // Edits reported while an undo or redo is running are dropped, so replaying an edit never
        // records a new one.
        if (isUndoing() || isRedoing()) {
            return;
        }
        undoManager.undoableEditHappened(ue);
        undoAction.update();
        redoAction.update();
    }

    public void undoableEditHappened(Object source, UndoableEdit edit) {
        undoableEditHappened(new UndoableEditEvent(source, edit));
    }

    /**
     * Lets callers register an edit from two tasks; a task's checked exception reaches the caller
     * as UndoRedoException.
     */
    public void undoableEditHappened(Object source, String name, final Task onUndo, final Task onRedo) {
        undoableEditHappened(source, new UndoableNamedEdit(name) {

            @Override
            public void doUndo() throws Exception {
                onUndo.call();
            }

            @Override
            public void doRedo() throws Exception {
                onRedo.call();
            }
        });
    }

    /**
     * @return true if we are in the middle of a redo operation (based on inspecting the call stack)
     */
    public boolean isRedoing() {
        // Any frame named "redo" on the current stack counts, including unrelated methods of that
        // name in any class.
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : callStack) {
            if ("redo".equals(e.getMethodName()))
                return true;
        }
        return false;
    }

    /**
     * @return true if we are in the middle of an undo operation (based on inspecting the call stack)
     */
    public boolean isUndoing() {
        // Same stack test as isRedoing, for any method named "undo".
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : callStack) {
            if ("undo".equals(e.getMethodName()))
                return true;
        }
        return false;
    }

    private abstract static class UpdateableAction extends AbstractAction {

        public UpdateableAction(String name, Icon icon) {
            super(name, icon);
        }

        /**
         * Calls the abstract update() from the constructor, before subclass fields are set.
         */
        public UpdateableAction() {
            update();
        }

        /**
         * Called to update name and enabledness
         */
        public abstract void update();

    }

    private static class MyUndoManager extends UndoManager {
        /**
         * @return true if last edit is an edit group
         */
        public boolean isLastEditGroup() {
            UndoableEdit lastEdit = super.lastEdit();
            return lastEdit instanceof CompoundEdit;
        }
    }

    /**
     * Accepts every notification and does nothing, for callers that must not record undo history.
     */
    private static class DummyNotifier implements UndoNotifier {

        public void undoableEditHappened(UndoableEditEvent e) {
        }

        public void undoableEditHappened(Object source, UndoableEdit edit) {
        }

        public void undoableEditHappened(Object source, String name, Task onUndo, Task onRedo) {
        }
    }

}
