package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Directory chooser that uses an AWT file dialog under Mac OS X.
 */
public class MacAWTDirectoryChooser implements DirectoryChooser {

    private FileDialog dialog;

    /**
     * Constructs a new directory chooser that is a child of the given frame.
     *
     * @param parent the parent frame.
     */
    public MacAWTDirectoryChooser(Frame parent) {
        dialog = new FileDialog(parent);
    }

    /**
     * Constructs a new directory chooser that is a child of the given dialog.
     *
     * @param parent the parent dialog.
     */
    public MacAWTDirectoryChooser(Dialog parent) {
        dialog = new FileDialog(parent);
    }

    /**
     * Sets the current directory.
     *
     * @param dir the new directory.
     */
    public void setCurrentDirectory(File dir) {
        dialog.setDirectory(dir.getAbsolutePath());
    }

    /**
     * Gets the current directory.
     *
     * @return the current directory.
     */
    public File getCurrentDirectory() {
        // FileDialog.getDirectory() is null before any directory was set or chosen.
        String dir = dialog.getDirectory();
        return dir == null ? null : new File(dir);
    }

    /**
     * Sets the currently selected file. This will open the dialog
     * with the parent of the file set as current directory and the
     * name of the file as an initial selection.
     *
     * @param file the selected file
     */
    public void setSelectedFile(File file) {
        // A null file clears the initial name. A file without a parent directory keeps the
        // current directory.
        if (file == null) {
            dialog.setFile(null);
            return;
        }
        if (file.getParentFile() != null) {
            setCurrentDirectory(file.getParentFile());
        }
        dialog.setFile(file.getName());
    }

    /**
     * Gets the currently selected file.
     */
    public File getSelectedFile() {
        // FileDialog.getFile() is null before any choice and after a cancel.
        if (dialog.getFile() == null) {
            return null;
        }
        return new File(dialog.getDirectory(), dialog.getFile());
    }

    /**
     * Set the dialog title.
     *
     * @param title the new dialog title
     */
    public void setDialogTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * Show an open dialog
     *
     * @param parent the parent component
     * @return JFileChooser.APPROVE_OPTION or JFileChooser.CANCEL_OPTION
     */
    public int showOpenDialog(Component parent) {
        // Reopens inside the folder chosen last time, because that folder's full path becomes the
        // starting directory.
        File selected = getSelectedFile();
        if (selected != null) {
            setCurrentDirectory(selected);
        }
        // This system property, read while the Mac dialog is shown, switches it to choosing
        // folders. FileDialog is modal, so setVisible blocks and the previous value is restored
        // only after the dialog closes. An unset property is restored as "false".
        String def = System.getProperty("apple.awt.fileDialogForDirectories", "false");
        System.setProperty("apple.awt.fileDialogForDirectories", "true");
        dialog.setVisible(true);
        System.setProperty("apple.awt.fileDialogForDirectories", def);
        return dialog.getFile() != null ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }
}
