/*
 * Sorts the files under the selected objects into nested folders named after each file's keywords,
 * below a destination folder. Pressing OK starts a SwingWorker that registers the group edit with
 * the undo handler and calls group. group first collects the files into a list on the base class's
 * thread pool while their keywords are read. It then sorts that list by keyword string and moves
 * each file into its keyword folder. Two progress monitors are used in turn, both driven by the
 * shared processed counter, and cancelling either one or hiding the dialog aborts the run.
 */
package se.dradedex.milenix.structure;

import com.adobe.xmp.XMPException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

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
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.Debug;

public class JKeywordGroupingDialog extends JOrganizeDialog {

    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg.get("ui.deleteEmptyFolders"), true);

    /**
     * Disabled with a placeholder count until counting finishes; enabling it rewrites the label
     * with the counted file count.
     */
    private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {

        {
            this.setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                this.putValue(Action.NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Group by keyword");

            okAction.setEnabled(false);

            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    group(selectedObjects, destinationFolder);
                    return null;
                }

                @Override
                protected void done() {
                    // Runs on the event thread after success, failure or abort alike. The log is
                    // written and the tip shown before get() rethrows any failure, and only a
                    // successful run hides the dialog.
                    groupEdit.end();

                    UndoHandler.getInstance().update();

                    window.albumExplorer.redraw();

                    try {
                        logSave(destinationFolder);

                        organizingDone();

                        get(); // propagate exceptions, if any.

                        setVisible(false);
                    } catch (InterruptedException ex) {
                        // Ignore
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JKeywordGroupingDialog.this, cause);
                        }
                    }
                    okAction.setEnabled(true);
                }
            };
            worker.execute();
        }
    };

    public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException, InterruptedException, XMPException {
        if (objects == null) {
            return;
        }

        List<AlbumObject> list = new ArrayList<>();

        // Read metadata to obtain keyword list.
        processed = 0;
        // The first monitor covers the metadata pass; the tasks started by toList advance it once
        // for each listed file, up to the counted total.
        monitor = new ProgressMonitor(JKeywordGroupingDialog.this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
        // getKeywords is called for each file on the pool threads and its value is discarded here.
        // The list fills in the order tasks finish, which is why it is sorted next.
        toList(objects, list, ao -> ao.getKeywords());

        // Sort the resulting list according to the keys.
        list.sort((o1, o2) -> {
            // Files with equal keyword strings end up next to each other. For example, files keyed
            // "beach" sort before those keyed "city", so the beach files and their folders are
            // handled first.
            String kw1 = o1.getKeywords();
            String kw2 = o2.getKeywords();
            return kw1.compareTo(kw2);
        });

        // The counter and monitor are reset so the grouping pass reports its own progress from
        // zero.
        processed = 0;
        monitor = new ProgressMonitor(JKeywordGroupingDialog.this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());

        // Create directories according to the list.
        for (AlbumObject ao : list) {
            // Each file is placed relative to the same top-level destination, so folders made for
            // earlier files are reused by later ones.
            processObject(ao, dest);
        }
    }

    private void processObject(AlbumObject ao, AlbumObject parent) throws IOException, PermissionException, XMPException {
        // dest keeps the top-level folder while parent walks down one level for each keyword.
        AlbumObject dest = parent;
        XmpManager mgr = ao.getXmpManager();
        if (mgr != null && !mgr.getKeywordSet().isEmpty()) {
            // Create directory structure.
            Set<String> keywords = mgr.getKeywordSet();
            // Each keyword nests one level below the previous one, in the order the set yields
            // them; a file with keywords a then b goes to dest/a/b.
            for (String keyword : keywords) {
                // Path separators are replaced so a keyword cannot create extra folder levels; for
                // example, "2010/Rome" becomes "2010-Rome".
                keyword = keyword.replace('/', '-');
                keyword = keyword.replace('\\', '-');
                AlbumObject folder = parent.getChild(keyword);
                if (folder == null) {
                    // Only the first-level folder, created directly in the top-level folder, is
                    // placed at insertIndex, which then advances; deeper folders get the default
                    // position.
                    if (parent == dest) {
                        folder = parent.createFolder(insertIndex++, keyword);
                    } else {
                        folder = parent.createFolder(keyword);
                    }
                }
                parent = folder;
            }

            // And move the file to the new location.
            if (!ao.getFile().getParentFile().equals(parent.getFile())) {
                // The old parent is captured before the move so it can be checked for emptiness
                // afterwards.
                AlbumObject oldParent = ao.getParent();

                AlbumObject existing = parent.getChild(ao.getName());
                // If a same-named file in the target is a duplicate by size and camera date, the
                // incoming file is deleted instead of moved.
                if (existing != null && isDuplicate(existing, ao)) {
                    System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                    ao.delete();
                } else {
                    move(ao, parent, parent.getUniqueName(ao.getName()));
                }
                // Emptied source folders are removed, together with any ancestors that become
                // empty within the top-level folder; failures are only printed.
                if (deleteEmptyFolders.isSelected() && oldParent.getChildren().isEmpty()) {
                    try {
                        treeDeleteEmpty(oldParent, dest);
                    } catch (IOException | PermissionException ex) {
                        System.err.println(ex.getMessage());
                    }
                }
            }
            // Progress advances only for files that have keywords; files without keywords stay
            // where they are.
            monitor.setProgress(++processed);
            monitor.setNote(ao.getName());
        }
        // The cancel check runs for every file, including those without keywords.
        if (monitor.isCanceled() || !isVisible()) {
            throw new OperationAbortedException();
        }
    }

    public JKeywordGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByKeywords"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        // The border and the option are set up before super.init() packs the dialog, so the packed
        // size includes them.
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
