/*
 * Moves every file found under the selected objects directly into one destination folder, and can
 * delete the folders this leaves empty. The OK action is enabled by the base class once counting
 * finishes. It starts a SwingWorker that registers the group edit with the undo handler and runs
 * the recursive flatten off the event thread. On completion the worker ends the edit, redraws the
 * explorer, writes the move log and reports errors. The walk and the monitor share the processed
 * counter, and cancelling the monitor or closing the dialog aborts the walk.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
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

public class JFlattenDialog extends JOrganizeDialog {

    /**
     * Counts the files flatten has handled; it is reset to zero before each run and fed to the
     * monitor as its progress value.
     */
    int processed = 0;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);
    /**
     * Starts disabled with a placeholder count in its label; the base class enables it when
     * counting ends.
     */
    private Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {

        {
            this.setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Each time the action is enabled, its label is rebuilt with the counted number of
            // files, so it shows the real total after counting and again after a failed or
            // cancelled run.
            super.setEnabled(enabled);
            if (enabled) {
                this.putValue(Action.NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Flatten");

            okAction.setEnabled(false);

            processed = 0;
            // The range runs from 1 to the counted file count, which matches the one step flatten
            // adds for each file it deletes or moves.
            monitor = new ProgressMonitor(JFlattenDialog.this, Msg.get("ui.flattening"), null, 1, counters.getFileCount());
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    flatten(selectedObjects, destinationFolder);
                    return null;
                }

                @Override
                protected void done() {
                    // These steps run whether flatten succeeded, failed or was aborted, so the
                    // move log is saved even for a partial run; get() then rethrows any failure
                    // from doInBackground.
                    groupEdit.end();

                    UndoHandler.getInstance().update();

                    window.albumExplorer.redraw();

                    try {
                        logSave(destinationFolder);

                        organizingDone();

                        get(); // propagate exceptions, if any.

                        // Only a successful run closes the dialog; after a failure or abort it
                        // stays open and the action is re-enabled below.
                        setVisible(false);
                    } catch (InterruptedException ex) {
                        // Ignore
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        // A cancelled run ends with OperationAbortedException, which is not
                        // reported as an error.
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JFlattenDialog.this, cause);
                        }
                    }
                    okAction.setEnabled(true);
                }
            };
            worker.execute();
        }
    };

    /**
     * Turns a tree structure into a list, flattening all subtrees in the process.
     *
     * @param objects the objects to flatten.
     * @param dest the destination location, that is, the root of the subtree to become a list.
     * @throws IOException
     */
    private void flatten(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException {
        if (objects == null) {
            return;
        }

        for (AlbumObject ao : objects) {
            // Only ordinary folders are descended into; links, hidden folders and views are left
            // alone along with everything inside them.
            if (ao.isFolder()) {
                if (!ao.isLink() && !ao.isHidden() && !ao.isView()) {
                    // Recurses over a copy of the children, so moving files out of this folder
                    // does not change the list being iterated.
                    flatten(new ArrayList<AlbumObject>(ao.getChildren()), dest);
                    // This is checked after the recursion, so a folder is deleted once all its
                    // files have left; a failed delete is printed and the walk goes on.
                    if (deleteEmptyFolders.isSelected() && ao.getChildren().isEmpty()) {
                        try {
                            ao.delete();
                        } catch (IOException ex) {
                            System.err.println(ex.getMessage());
                        }
                    }
                }
            } else {
                // Files already directly in the destination are skipped and are not counted in the
                // progress.
                if (!ao.getFile().getParentFile().equals(dest.getFile())) {
                    AlbumObject existing = dest.getChild(ao.getName());
                    // If the destination already holds a file with the same name that isDuplicate
                    // judges a copy (same size and camera date), the incoming file is deleted
                    // instead of moved.
                    if (existing != null && isDuplicate(existing, ao)) {
                        System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                        ao.delete();
                    } else {
                        // insertIndex advances with each moved file, so moved files land at
                        // consecutive positions starting from the original index.
                        move(ao, dest, dest.getUniqueName(ao.getName()), insertIndex++);
                    }
                    monitor.setProgress(++processed);
                    monitor.setNote(ao.getParent().getName());
                    // Checked after each handled file; the throw ends doInBackground, and done()
                    // treats it as an abort.
                    if (monitor.isCanceled() || !isVisible()) {
                        throw new OperationAbortedException();
                    }
                }
            }
        }
    }

    public JFlattenDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.flatten"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        // The option box is added before super.init() packs the dialog, so the packed size
        // includes it.
        Box content = Box.createVerticalBox();
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(deleteEmptyFolders);

        add(content);

        super.init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
