/*
 * Shared base for the modal organizing dialogs. It holds the selection, destination, insertion
 * index, file counters, progress monitor and undo group edit that subclasses work with. When the
 * dialog opens, a SwingWorker counts the selected objects and then enables the OK action that the
 * subclass supplies through getOkAction; that action does the real work and reports progress
 * through monitor and processed. Each move goes through move, which records it relative to the
 * destination so logSave can write the list afterwards. Helpers cover duplicate detection, removal
 * of emptied folder chains, and collecting files in parallel on an eight-thread pool.
 */
package se.dradedex.milenix.structure;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import net.milenix.undo.UndoableGroupEdit;
import net.milenix.util.LimitedQueue;

import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.CategoryCounters;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

public abstract class JOrganizeDialog extends JSmartDialog {

    protected MileNixFrame window;
    protected ProgressMonitor monitor;
    /**
     * A new pool is created by each toList call; a task shuts it down when the user cancels, and
     * doToList treats that as an abort.
     */
    protected ExecutorService executorPool;
    /**
     * Progress count shared with the monitor; the tasks started by toList increment it under the
     * dialog's lock.
     */
    protected int processed = 0;
    protected List<AlbumObject> selectedObjects;
    protected AlbumObject destinationFolder;
    /**
     * Position in the destination where new entries go; subclasses advance it as they place items.
     */
    protected int insertIndex;
    protected final CategoryCounters counters = new CategoryCounters();
    protected final UndoableGroupEdit groupEdit;
    /**
     * Gains one line for each moved file, for logSave to write. It is never cleared, so the log
     * holds every move made through this dialog.
     */
    private StringBuilder moveLog = new StringBuilder();

    protected void logFileMove(File from, File to, AlbumObject rel) {
        // Both paths are made relative to rel's file, giving one line per move with the source and
        // target separated by a tab.
        moveLog.append(IO.relativePath(from, rel.getFile()))
                .append('\t')
                .append(IO.relativePath(to, rel.getFile()))
                .append('\n');
    }

    protected void logSave(AlbumObject dest) {
        try {
            // The log goes into a .milenix folder under the destination, which is created if
            // absent, and IO.ensureUnique supplies the file to write based on the name
            // movedfiles.log. I/O failures are logged rather than thrown, so completion handling
            // continues.
            File milenixDir = new File(dest.getFile(), ".milenix");
            milenixDir.mkdir(); // Result ignored
            File logFile = IO.ensureUnique(milenixDir, "movedfiles.log");
            IO.writeTextFile(moveLog.toString(), logFile);
        } catch (IOException ex) {
            Logger.getLogger(JOrganizeDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Passes -1 as the position.
     */
    protected void move(AlbumObject src, AlbumObject newParent, String newName) throws IOException {
        move(src, newParent, newName, -1);
    }

    protected void move(AlbumObject ao, AlbumObject dest, String newName, int position) throws IOException {
        File from = ao.getFile();
        // The new name is passed through getUniqueName on the destination again before the move.
        ao.moveTo(dest, dest.getUniqueName(newName), position);
        File to = ao.getFile();
        // Paths are logged relative to destinationFolder, not dest, so moves into nested folders
        // share one log root.
        logFileMove(from, to, destinationFolder);
    }

    protected Action cancelAction = new AbstractAction(Msg.get("cancel")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Hiding the dialog also stops running work, because the progress checks abort when
            // isVisible() is false.
            setVisible(false);
        }
    };

    /**
     * Set by init from getOkAction; subclasses keep their own action instance and return it.
     */
    protected Action okAction;

    protected void organizingDone() {
        TipOfTheDay.showInBackground(Msg.get("tip.undoIsPossible"), 10);
    }

    /**
     * Subclasses call init() from their own constructors after this returns, because their action
     * and option fields are not initialized until then.
     */
    public JOrganizeDialog(MileNixFrame window, String title, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, title, true);
        this.window = window;
        // The caller's list is filtered in place and kept, not copied.
        this.selectedObjects = filterObjects(selectedObjects);
        this.destinationFolder = dest;
        this.insertIndex = insertIndex;
        this.groupEdit = new UndoableGroupEdit(title);
    }

    // Removes hidden folders from the given list.
    public static List<AlbumObject> filterObjects(List<AlbumObject> selectedObjects) {
        // Needs a non-null list whose iterator supports remove; only hidden folders are dropped,
        // and hidden files stay.
        Iterator<AlbumObject> it = selectedObjects.iterator();
        while (it.hasNext()) {
            AlbumObject ao = it.next();
            if (ao.isFolder() && ao.isHidden()) {
                it.remove();
            }
        }
        return selectedObjects;
    }

    protected void init() {
        okAction = getOkAction();
        // Subclasses add their own components before calling this, so pack() sizes the dialog with
        // them in place.
        registerActions(okAction, cancelAction);
        ContextHelp.getInstance().installHelpButton(this, ContextHelp.Corner.TOP_RIGHT, 6);
        ContextHelp.getInstance().add((JComponent) this.getContentPane(), "Explore/Organize");
        pack();

        // Counting starts only once the window has opened.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                onOpened();
            }
        });
    }

    private void onOpened() {
        Tracer.getInstance().trace("Organize dialog opened");

        // The range from 1 to 100 is provisional; the listener stretches it as files are counted.
        monitor = new ProgressMonitor(JOrganizeDialog.this, Msg.get("ui.countingObjects"), null, 1, 100);

        // Counts the selected objects in the background, then enables the OK action.
        SwingWorker<CategoryCounters, Object> worker = new SwingWorker<CategoryCounters, Object>() {

            @Override
            protected CategoryCounters doInBackground() throws Exception {
                // On each folder event the bar moves to the file count so far and the maximum is
                // set 100 above it, so the monitor stays open while counting continues. Throwing
                // here ends countCategories when the user cancels or closes the dialog.
                counters.addPropertyChangeListener(Category.folder, (PropertyChangeEvent evt) -> {
                    int current = counters.getFileCount();
                    monitor.setMaximum(current + 100);
                    monitor.setProgress(current);
                    if (monitor.isCanceled() || !isVisible()) {
                        throw new OperationAbortedException("monitor.isCanceled(): " + monitor.isCanceled()
                                + "isVisible: " + isVisible());
                    }
                });
                MileNixUtilities.countCategories(selectedObjects, counters, true);
                return counters;
            }

            @Override
            protected void done() {
                try {
                    int current = counters.getFileCount();
                    // Setting progress equal to the maximum makes ProgressMonitor close itself
                    // once counting ends.
                    monitor.setMaximum(current);
                    monitor.setProgress(current);

                    get(); // Propagate
                    // Only a successful count enables OK, subject to onInitDone; after an abort or
                    // error the action stays disabled.
                    okAction.setEnabled(onInitDone());
                } catch (InterruptedException ex) {
                } catch (ExecutionException ex) {
                    if (!(ex.getCause() instanceof OperationAbortedException)) {
                        Debug.showErrorDialog(window, ex);
                    }
                }

            }
        };
        worker.execute();
    }

    /**
     * Hook that lets subclasses keep OK disabled after counting; the default allows it.
     */
    protected boolean onInitDone() {
        return true;
    }

    protected static boolean isDuplicate(AlbumObject ao1, AlbumObject ao2) {
        try {
            // Two files count as duplicates when their sizes and camera dates match, the date is
            // non-zero, and they are not the same file on disk. For example, two 2048-byte files
            // with the same date in different folders match. Comparing canonical paths keeps a
            // file from matching itself through another path, and an I/O error gives false.
            return ao1.getFile().length() == ao2.getFile().length()
                    && ao1.getMetadata().getCameraDate() == ao2.getMetadata().getCameraDate()
                    && ao1.getMetadata().getCameraDate() != 0L
                    && !ao1.getFile().getCanonicalFile().equals(ao2.getFile().getCanonicalFile());
        } catch (IOException ex) {
            return false;
        }
    }

    protected abstract Action getOkAction();

    protected void treeDeleteEmpty(AlbumObject folder, AlbumObject root) throws IOException, PermissionException {
        // Deletes the folder if it has no children, then climbs to the parent while it stays
        // within root. An emptied chain a/b/c is therefore removed from c upward, and a non-empty
        // folder stops the climb.
        if (folder.getChildren(false).isEmpty()) {
            folder.delete();

            AlbumObject parent = folder.getParent();
            if (parent != null && parent.isWithin(root)) {
                treeDeleteEmpty(parent, root);
            }
        }
    }

    protected void toList(List<AlbumObject> objects, List<AlbumObject> dest,
            Consumer<AlbumObject> forEach) throws InterruptedException {
        // Eight fixed threads share a LimitedQueue built with 8, so at most eight tasks run at
        // once.
        executorPool = new ThreadPoolExecutor(8, 8,
                0L, TimeUnit.MILLISECONDS, new LimitedQueue<Runnable>(8), new NamedThreadFactory("Metadata reader"));
        doToList(objects, dest, forEach);
        // shutdown lets the queued tasks finish, and the loop waits a minute at a time until every
        // task is done, so dest is complete when this returns.
        executorPool.shutdown();
        // Returns when all tasks finish, checking once a minute.
        while (!executorPool.awaitTermination(1, TimeUnit.MINUTES)) {
            // Tasks still running
        }
    }

    /**
     * Turns a tree structure into a list by traversing the tree.
     *
     */
    private void doToList(List<AlbumObject> objects, List<AlbumObject> dest,
            Consumer<AlbumObject> forEach) throws InterruptedException {
        if (objects == null) {
            return;
        }

        for (AlbumObject ao : objects) {
            if (ao.isFolder()) {
                // Links, hidden folders and views are skipped along with their contents.
                if (!ao.isLink() && !ao.isHidden() && !ao.isView()) {
                    doToList(ao.getChildren(), dest, forEach);
                }
            } else {
                // Web pages are neither listed nor counted.
                if (ao.getCategory() == Category.webPage) {
                    continue;
                }

                // The pool is shut down when the user cancels.
                if (executorPool.isShutdown()) {
                    throw new OperationAbortedException();
                }
                // Each file is handled on a pool thread. An exception from forEach is logged, and
                // the file is still counted and listed.
                executorPool.submit(() -> {
                    try {
                        forEach.accept(ao);
                    } catch (RuntimeException ex) {
                        Logger.getLogger(JOrganizeDialog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Now add result, tallying up info.
                    synchronized (this) {
                        // Inside the lambda, this is the dialog, so the counter and monitor are
                        // guarded by the dialog's lock. A cancel calls shutdownNow, and the
                        // isShutdown check above then aborts the walk at the next file.
                        monitor.setProgress(++processed);
                        monitor.setNote(ao.getName());
                        if (monitor.isCanceled() || !isVisible()) {
                            executorPool.shutdownNow();
                        }
                    }
                    synchronized (dest) {
                        // The target list is locked for each add because several pool threads add
                        // to it.
                        dest.add(ao);
                    }
                    return null;
                });
            }
        }
    }
}
