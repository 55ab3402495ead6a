/*
 * Moves the selected album objects into subfolders of the destination, each folder named by the
 * upper-cased first character of an object's name. The OK action runs group on a SwingWorker
 * thread after registering groupEdit with the undo handler. Its done step ends the edit, redraws,
 * logs and closes the dialog when no error occurred. group sorts the objects case-insensitively
 * and hands each one to processObject. processObject creates the initial folder if needed, deletes
 * duplicates or moves the object under a unique name, can remove emptied old parents, and advances
 * the progress monitor. Cancelling the monitor or hiding the dialog throws
 * OperationAbortedException, which done ignores without a dialog.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

public class JAlphabeticalGroupingDialog extends JOrganizeDialog {

    /**
     * Count of handled objects fed to the progress monitor; group resets it.
     */
    int processed = 0;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);
    /**
     * Shows a placeholder count until enabled; setEnabled(true) replaces it with the current file
     * count.
     */
    private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {

        {
            setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                putValue(Action.NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Group alphabetically");
            // Disabled while the worker runs so a second press cannot start another grouping; done
            // re-enables it.
            setEnabled(false);
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Registered before the first object is moved.
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    group(selectedObjects, destinationFolder);
                    return null;
                }

                @Override
                protected void done() {
                    groupEdit.end();
                    UndoHandler.getInstance().update();
                    window.albumExplorer.redraw();
                    try {
                        logSave(destinationFolder);
                        organizingDone();
                        get();
                        setVisible(false);
                    } catch (InterruptedException ignore) {
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        // A user cancel is expected and gets no error dialog.
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JAlphabeticalGroupingDialog.this, cause);
                        }
                    }
                    setEnabled(true);
                }

            };
            worker.execute();
        }
    };

    public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException {
        if (objects != null) {
            // Example: "banana" and "Apple" are handled as "Apple", then "banana", so new folders
            // are created in alphabetical order.
            List<AlbumObject> list = Support.toStream(objects, false).sorted((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName())).collect(Collectors.toList());
            processed = 0;
            monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
            for (AlbumObject ao : list) {
                processObject(ao, dest);
            }
        }
    }

    private void processObject(AlbumObject ao, AlbumObject dest) throws IOException, PermissionException {
        // Example: "apple.jpg" goes to folder "A"; charAt(0) needs a non-empty name.
        String initial = Character.toString(ao.getName().charAt(0)).toUpperCase();
        AlbumObject parent = dest;
        AlbumObject folder = parent.getChild(initial);
        // A new folder takes insertIndex, which then advances, so later new folders follow it in
        // order.
        if (folder == null)
            folder = parent.createFolder(insertIndex++, initial);
        
        parent = folder;
        // Objects already in their target folder stay put but are still counted for progress.
        if (!ao.getFile().getParentFile().equals(parent.getFile())) {
            // Captured before the move, while it still refers to the old location.
            AlbumObject oldParent = ao.getParent();
            AlbumObject existing = parent.getChild(ao.getName());
            // If an existing file of the same name is a duplicate, the source is deleted instead
            // of moved; otherwise the object is moved under a name unique within the target
            // folder.
            if (existing != null && isDuplicate(existing, ao)) {
                System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                ao.delete();
            } else {
                move(ao, parent, parent.getUniqueName(ao.getName()));
            }
            if (deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty()) {
                try {
                    // A failed cleanup is only printed, and grouping continues.
                    treeDeleteEmpty(oldParent, dest);
                } catch (IOException | PermissionException ex) {
                    System.err.println(ex.getMessage());
                }
            }
        }

        monitor.setProgress(++processed);
        monitor.setNote(ao.getName());
        // Checked after each object, so an abort stops before the next one.
        if ((monitor.isCanceled() || isVisible() == false)) {
            throw new OperationAbortedException();
        }
    }

    public JAlphabeticalGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupAlpha"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        add(deleteEmptyFolders);
        super.init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
