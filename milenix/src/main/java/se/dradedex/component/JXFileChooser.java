/*
 * Adapts the FileChooser calls to an XFileDialog. The setters only store the settings, and
 * showDialog applies them to a new XFileDialog each time. showDialog picks one of four getters
 * from two things: whether multi-selection is on, and whether the mode is DIRECTORIES_ONLY. It
 * then turns the returned names into files, remembers the dialog's directory, stores the selection
 * and notifies the listener. getSelectedFile and getSelectedFiles read what the last approved
 * showDialog stored.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import net.tomahawk.XFileDialog;

public class JXFileChooser implements FileChooser {

    private File currentDir = new File("");
    private String dialogTitle = "";
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private boolean multiSelection = false;
    /**
     * Defaults to 0. showDialog only tells DIRECTORIES_ONLY apart from any other value, so every
     * other mode picks files.
     */
    private int fileSelectionMode;
    private ActionListener listener;
    private File[] selectedFiles;
    private boolean showThumbnails = false;

    public JXFileChooser() {
        XFileDialog.setTraceLevel(0);
    }

    public void setCurrentDirectory(File dir) {
        currentDir = dir;
    }

    public File getCurrentDirectory() {
        return currentDir;
    }

    public void setSelectedFile(File file) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public void setMultiSelectionEnabled(boolean b) {
        this.multiSelection = b;
    }

    public void setFileFilter(FileFilter filter) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFileSelectionMode(int mode) {
        fileSelectionMode = mode;
    }

    public void addActionListener(ActionListener l) {
        // Only one listener is kept; a later call replaces the earlier one instead of adding to
        // it.
        listener = l;
    }

    public void setFileView(FileView fileView) {
        // The view itself is not used; passing any non-null view turns on thumbnails.
        showThumbnails = (fileView != null);
    }

    public int showSaveDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.SAVE_DIALOG);
        return showDialog(parent, null);
    }

    public int showOpenDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.OPEN_DIALOG);
        return showDialog(parent, null);
    }

    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // XFileDialog takes a Frame owner, so another component is replaced by the nearest Frame
        // among its ancestors, which makes the cast below safe.
        if (!(parent instanceof Frame)) {
            parent = parent == null ? null : JOptionPane.getFrameForComponent(parent);
        }
        XFileDialog dlg = new XFileDialog((Frame) parent);
        dlg.setThumbnail(showThumbnails);
        dlg.setTitle(dialogTitle);
        dlg.setDirectory(currentDir.getAbsolutePath());
        // Stays null when the dialog gives back nothing, which is then treated as a cancel.
        String[] filenames = null;
        if (multiSelection) {
            if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                filenames = dlg.getFolders();
            } else {
                filenames = dlg.getFiles();
            }
        } else {
            String filename;
            if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                filename = dlg.getFolder();
            } else {
                filename = dlg.getFile();
            }
            if (filename != null) {
                // A single name is wrapped in a one-element array so the conversion loop below
                // handles both cases.
                filenames = new String[1];
                filenames[0] = filename;
            }
        }
        if (filenames == null) {
            // Cancel
            return JFileChooser.CANCEL_OPTION;
        }
        // Only an approved dialog updates the directory; after a cancel the next dialog opens
        // where the previous one did.
        currentDir = new File(dlg.getDirectory());
        List<File> files = new ArrayList<File>();
        for (String name : filenames) {
            File f = new File(name);
            // Bare names are resolved against the directory just read; for example "a.txt" chosen
            // in "/docs" becomes /docs/a.txt.
            if (!f.isAbsolute()) {
                f = new File(currentDir, name);
            }
            files.add(f);
        }
        selectedFiles = files.toArray(new File[files.size()]);
        if (listener != null) {
            // The command string is the same one JFileChooser.APPROVE_SELECTION holds. The
            // listener runs before APPROVE_OPTION is returned.
            listener.actionPerformed(new ActionEvent(this, 0, "ApproveSelection"));
        }
        return JFileChooser.APPROVE_OPTION;
    }

    public File getSelectedFile() {
        return selectedFiles[0];
    }

    public File[] getSelectedFiles() {
        return selectedFiles;
    }

}
