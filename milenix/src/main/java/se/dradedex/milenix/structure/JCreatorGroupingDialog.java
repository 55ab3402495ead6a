/*
 * Groups the selected media into folders named after the XMP creator of each item, placed directly
 * under the destination folder. The OK action runs group on a SwingWorker, which works in three
 * steps: it flattens the selection into a list while metadata is read, sorts that list by creator,
 * and then moves each item into its creator folder. When a source file duplicates a file already
 * in its creator folder, the source is deleted instead of moved. The insertIndex, processed
 * counter and monitor come from the base dialog; group resets them and processObject advances
 * them. Cancelling the progress monitor or hiding the dialog stops the run, and the undo edit is
 * then closed on the event thread.
 */
package se.dradedex.milenix.structure;

import com.adobe.xmp.XMPException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Dialog for grouping media by creator, with the values from the XMP creator
 * property.
 */
public class JCreatorGroupingDialog extends JOrganizeDialog {
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg
            .get("ui.deleteEmptyFolders"), true);
    
    /**
     * Maps every failure to the empty string: no XMP manager, no creator value, or an XMPException
     * while reading it. Callers rely on never getting null, both in the sort comparator and in the
     * length check that skips items without a creator.
     */
    private String getCreator(AlbumObject ao) {
        try {
            XmpManager xmp = ao.getXmpManager();
            if (xmp == null) {
                return "";
            }
            String creator = xmp.getCreator();
            if (creator == null) {
                return "";
            }
            return creator;
        } catch (XMPException e) {
            return "";
        }
    }
    
    /**
     * Runs two phases, each with its own progress monitor counting from zero up to the file count:
     * first collecting the objects and touching their metadata, then grouping them. A null
     * selection does nothing.
     */
    public void group(List<AlbumObject> objects, AlbumObject dest)
            throws IOException, PermissionException, InterruptedException,
            XMPException {
        if (objects != null) {
            ArrayList<AlbumObject> list = new ArrayList<>();
            processed = 0;
            monitor = new ProgressMonitor(this,
                    Msg.get("engine.readingMetadataInfo"), null, 1,
                    counters.getFileCount());
            // toList fills list from the selection and calls the lambda for each object; calling
            // getXmpManager here makes the metadata reading happen during the first phase.
            toList(objects, list, (AlbumObject ao) -> {
                ao.getXmpManager();
            });
            // Each new creator folder takes the next insertIndex, so sorting here makes new
            // folders appear in String.compareTo order; empty creators sort first.
            list.sort((o1, o2) -> {
                String creator1 = getCreator(o1);
                String creator2 = getCreator(o2);
                return creator1.compareTo(creator2);
            });
            processed = 0;
            monitor = new ProgressMonitor(this,
                    Msg.get("ui.grouping"), null, 1,
                    counters.getFileCount());
            for (AlbumObject ao : list) {
                processObject(ao, dest);
            }
        }
    }

    /**
     * Objects whose creator is empty are left where they are, and for them the progress bar, the
     * note and the cancel check are not touched.
     */
    private void processObject(AlbumObject ao, AlbumObject dest)
            throws IOException, PermissionException {
        
        String creator = getCreator(ao);
        
        if (creator.length() > 0) {
            AlbumObject parent = dest;
            
            // An existing child with the creator's name is reused; otherwise the folder is placed
            // at insertIndex, which is then advanced, so creators "A" and "B" with insertIndex 2
            // end up at positions 2 and 3.
            AlbumObject folder = parent.getChild(creator);
            if (folder == null) {
                folder = parent.createFolder(insertIndex++,
                        creator);
            }
            parent = folder;

            // Items already inside the target folder's directory are neither moved nor deleted.
            if (!ao.getFile().getParentFile().equals(parent.getFile())) {
                // Captured before the delete or move so the source folder can still be checked for
                // emptiness afterwards.
                AlbumObject oldParent = ao.getParent();
                AlbumObject existing = parent.getChild(ao.getName());
                // A same-named file in the target that is a duplicate causes the source to be
                // deleted; otherwise getUniqueName keeps the move from overwriting a different
                // file with the same name.
                if ((existing != null) && isDuplicate(existing, ao)) {
                    System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                    ao.delete();
                } else {
                    move(ao, parent, parent.getUniqueName(ao.getName()));
                }
                if (deleteEmptyFolders.isSelected()
                        && oldParent.getChildren().isEmpty()) {
                    // Cleanup failures are only printed, so one folder that cannot be deleted does
                    // not abort the whole grouping.
                    try {
                        treeDeleteEmpty(oldParent, dest);
                    } catch (IOException | PermissionException ex) {
                        System.err.println(ex.getMessage());
                    }
                }
            }

            monitor.setProgress(++processed);
            monitor.setNote(ao.getName());
            // OperationAbortedException is the cancellation signal; done() recognises it and shows
            // no error dialog for it.
            if (monitor.isCanceled() || !isVisible()) {
                throw new OperationAbortedException();
            }
        }
    }

    public JCreatorGroupingDialog(MileNixFrame window,
            List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByCreator"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        ((JComponent) getContentPane()).setBorder(
                BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(deleteEmptyFolders);
        super.init();
    }
    
    /**
     * Starts disabled with a placeholder count in its label; the real file count is written into
     * the label whenever it is enabled.
     */
    private final Action okAction = new AbstractAction(Msg.get(
            "edit.processNObjects", "-----")) {

        {
            setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                putValue(NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Group by creator");
            // Disable button during processing
            setEnabled(false);
            // done() runs on the event thread whether group succeeded, failed or was aborted, so
            // the undo edit is ended and the explorer redrawn each time. logSave and
            // organizingDone run before get(), so they happen even after a failure; the dialog is
            // hidden only when get() returns normally, and the button is re-enabled at the end.
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Spara ett redigeringsevenemang för att kunna återställa gruppering
                    UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
                    // Grupp­era alla markerade filer
                    group(selectedObjects, destinationFolder);
                    return null;
                }

                @Override
                protected void done() {
                    // Avsluta redigeringsevenemanget
                    groupEdit.end();
                    // Uppdatera gränssnittet
                    UndoHandler.getInstance().update();
                    window.albumExplorer.redraw();

                    // Spara loggfil
                    try {
                        logSave(destinationFolder);
                        organizingDone();
                        get(); // will throw exception on error
                        setVisible(false);
                    } catch (InterruptedException ex) {
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (!(cause instanceof OperationAbortedException)) {
                            Debug.showErrorDialog(JCreatorGroupingDialog.this, cause);
                        }
                    }
                    setEnabled(true);
                }
            };
            worker.execute();
        }
    };

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
