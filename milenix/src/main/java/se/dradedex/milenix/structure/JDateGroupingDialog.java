/*
 * Groups the selected media into a nested folder hierarchy built from one or more date patterns
 * applied to each item's camera date. The patterns come from a JDateGroupsPanel, which also
 * previews the resulting hierarchy in the sample tree. The last used patterns are kept in a static
 * field so that the next dialog starts with them. The OK action runs group on a SwingWorker:
 * metadata is read while the selection is flattened, the items are sorted by date, and each one is
 * moved into the folder path its date formats to. Progress and cancellation use the monitor and
 * processed counter inherited from the base dialog, and the run is recorded as one undo edit.
 */
package se.dradedex.milenix.structure;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;

/**
 * Dialog for grouping by date, with a date pattern for the grouping.
 */
public class JDateGroupingDialog extends JOrganizeDialog {
    /**
     * Static, so it outlives the dialog: it is saved whenever the dialog is hidden and copied into
     * the panel when the next dialog's okAction is initialised.
     */
    private static List<String> patternGroups;
    protected JCheckBox deleteEmptyFolders = new JCheckBox(Msg
            .get("ui.deleteEmptyFolders"), true);
    @Text("ui.example")
    private final JLabel exampleLabel = new JLabel();
    
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) {
            patternGroups = groupsPanel.getPatternGroups();
        }
    }

    /**
     * Preview tree with a fixed preferred size; implementing Multilingual lets a language change
     * call updateSample so the preview is rebuilt.
     */
    private class MultilingualTree extends JTree implements Multilingual {
        private MultilingualTree() {
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(130, 200);
        }

        @Override
        public void languageUpdated() {
            groupsPanel.updateSample();
        }
    }

    private MultilingualTree tree = new MultilingualTree();
    /**
     * Must stay declared before okAction: instance fields initialise in textual order, and
     * okAction's initialiser block writes the saved patterns into this panel.
     */
    private JDateGroupsPanel groupsPanel = new JDateGroupsPanel(tree);
    
    /**
     * Same two-phase flow: getMetadata is called on each object while the first monitor is shown,
     * then the list is sorted oldest first and grouped under a fresh monitor. A null selection
     * does nothing.
     */
    public void group(List<AlbumObject> objects, AlbumObject dest)
            throws IOException, PermissionException, InterruptedException {
        if (objects != null) {
            ArrayList<AlbumObject> list = new ArrayList<>();
            processed = 0;
            monitor = new ProgressMonitor(this,
                    Msg.get("engine.readingMetadataInfo"), null, 1,
                    counters.getFileCount());
            toList(objects, list, (AlbumObject ao) -> {
                ao.getMetadata();
            });
            // Compares explicitly instead of returning the difference cast to int, which could
            // overflow and give the wrong sign for timestamps far apart. Sorting oldest first
            // means new first-level folders take insertIndex positions in date order.
            list.sort((o1, o2) -> {
                long d1 = getCameraDate(o1);
                long d2 = getCameraDate(o2);
                if (d1 == d2) {
                    return 0;
                }
                return (d1 > d2) ? 1 : -1;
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
     * A camera date of zero is treated as absent and the file's last-modified time is used
     * instead, so every item has a date to group by.
     */
    private static long getCameraDate(AlbumObject ao) {
        long cameraDate = ao.getCameraDate();
        return (cameraDate != 0) ? cameraDate : ao.getLastModified();
    }
    
    /**
     * The parameter is the destination: dest keeps it while parent walks down one level per
     * non-empty pattern. With patterns "yyyy" and "MMM", an item ends up in a year folder with a
     * short-month folder inside it. Empty patterns add no level, and if all patterns are empty the
     * item goes directly into the destination. An invalid pattern makes SimpleDateFormat throw
     * IllegalArgumentException, which leaves group and reaches done() as an error.
     */
    private void processObject(AlbumObject ao, AlbumObject parent)
            throws IOException, PermissionException {
        AlbumObject dest = parent;

        Date date = new Date(getCameraDate(ao));
        for (String pattern: groupsPanel.getPatternGroups()) {
            if (pattern.length() > 0) {
                // A new SimpleDateFormat is built per pattern and item, using the default locale,
                // so month and weekday names depend on that locale.
                DateFormat formatter = new SimpleDateFormat(pattern);
                String datePart = formatter.format(date);

                AlbumObject folder = parent.getChild(datePart);
                if (folder == null) {
                    // Create a new group folder
                    if (parent == dest) {
                        // The group folder should be created at a certain position
                        folder = parent.createFolder(insertIndex++, datePart);
                    } else {
                        // The group folder should be created where any folder would be created
                        folder = parent.createFolder(datePart);
                    }
                }
                // The next pattern's folder is looked up or created inside this one.
                parent = folder;
            }
        }
        
        // Move the file to the group folder
        if (!ao.getFile().getParentFile().equals(parent.getFile())) {
            // Taken before the move or delete so the source folder can be tested for emptiness
            // afterwards.
            AlbumObject oldParent = ao.getParent();
            AlbumObject existing = parent.getChild(ao.getName());
            // Check if object already exists at target
            if ((existing != null) && isDuplicate(existing, ao)) {
                System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
                ao.delete();    // Delete source
            } else {
                // Move media and captions to destination
                move(ao, parent, parent.getUniqueName(ao.getName()));
            }

            // Only the folder the file left is considered, and only when it has no children left.
            if (deleteEmptyFolders.isSelected()
                    && oldParent.getChildren(false).isEmpty()) {
                // Delete empty folders from where the file came from
                try {
                    treeDeleteEmpty(oldParent, dest);
                } catch (IOException | PermissionException ex) {
                    System.err.println(ex.getMessage());
                }
            }
        }
        
        // Progress monitoring
        monitor.setProgress(++processed);
        monitor.setNote(ao.getName());
        // Throwing OperationAbortedException ends the run; done() shows no error dialog for it.
        if (monitor.isCanceled() || !isVisible()) {
            throw new OperationAbortedException();
        }
    }

    public JDateGroupingDialog(MileNixFrame window,
            List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByDate"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        groupsPanel.addPropertyChangeListener("patternGroups", evt -> {
            validate();     // Revalidate when the pattern groups change
        });

        Msg.maintainTranslated(this);
        
        // Pattern panel on the left, example label and scrollable preview tree on the right, the
        // empty-folder option below.
        Box topContent = Box.createHorizontalBox();
        topContent.add(groupsPanel);
        
        ControlPanel eastPanel = new ControlPanel();
        eastPanel.add(exampleLabel);
        eastPanel.add("br hfill vfill", new JScrollPane(tree));
        topContent.add(eastPanel);
        
        Box content = Box.createVerticalBox();
        groupsPanel.setAlignmentY(0.5f);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(topContent);
        content.add(deleteEmptyFolders);
        
        add(content);
        super.init();
    }

    /**
     * Its initialiser restores the patterns saved by an earlier dialog, then disables the action
     * with a placeholder count; enabling it later relabels it with the real file count.
     */
    private final Action okAction = new AbstractAction(Msg.get(
            "edit.processNObjects", "-----")) {

        {
            if (patternGroups != null) {
                groupsPanel.setPatternGroups(patternGroups);
            }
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
            Tracer.getInstance().trace("Group by date");
            // Disable button during processing
            setEnabled(false);
            // done() runs on the event thread after success, failure or abort. It always ends the
            // undo edit and redraws the explorer. logSave and organizingDone run before get()
            // rethrows any failure, the dialog is hidden only on success, and the button is
            // re-enabled at the end.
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
                            Debug.showErrorDialog(JDateGroupingDialog.this, cause);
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
