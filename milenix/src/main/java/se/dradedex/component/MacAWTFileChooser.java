package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * File chooser that uses an AWT file dialog under Mac OS X.
 */
public class MacAWTFileChooser implements FileChooser {

    private FileDialog dialog;
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    private ActionListener listener;

    /**
     * Constructs a new file chooser that is a child of the given frame.
     *
     * @param parent the parent frame.
     */
    public MacAWTFileChooser(Frame parent) {
        dialog = new FileDialog(parent);
    }

    /**
     * Constructs a new file chooser that is a child of the given dialog.
     *
     * @param parent the parent dialog.
     */
    public MacAWTFileChooser(Dialog parent) {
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
        // A null file clears the initial name and leaves the directory as it was.
        if (file != null) {
            if (file.getParentFile() != null) {
                setCurrentDirectory(file.getParentFile());
            }
            dialog.setFile(file.getName());
        } else {
            dialog.setFile(null);
        }
    }

    /**
     * Gets the currently selected file.
     */
    public File getSelectedFile() {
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
     * Show the dialog in its current mode
     *
     * @param parent the parent component
     * @return JFileChooser.APPROVE_OPTION or JFileChooser.CANCEL_OPTION
     */
    private int showDialog(Component parent) {
        File selected = getSelectedFile();
        if (selected != null && selected.getParentFile() != null) {
            setCurrentDirectory(selected.getParentFile());
        }
        // Forces file mode even if the property was set to true elsewhere. The old value is put
        // back once the modal dialog closes.
        String def = System.getProperty("apple.awt.fileDialogForDirectories", "false");
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
        dialog.setVisible(true);
        System.setProperty("apple.awt.fileDialogForDirectories", def);
        // The listener fires only when a file was chosen, and before the result is returned.
        if (dialog.getFile() != null && listener != null) {
            listener.actionPerformed(new ActionEvent(this, 0, "ApproveSelection"));
        }
        return dialog.getFile() != null ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }

    /**
     * Show an open dialog
     *
     * @param parent the parent component
     * @return JFileChooser.APPROVE_OPTION or JFileChooser.CANCEL_OPTION
     */
    public int showOpenDialog(Component parent) {
        dialog.setMode(FileDialog.LOAD);
        return showDialog(parent);
    }

    /**
     * Show a save dialog
     *
     * @param parent the parent component
     * @return JFileChooser.APPROVE_OPTION or JFileChooser.CANCEL_OPTION
     */
    public int showSaveDialog(Component parent) {
        dialog.setMode(FileDialog.SAVE);
        return showDialog(parent);
    }

    public void setDialogType(int dialogType) {
        // CUSTOM_DIALOG is treated as an open dialog. Any other value leaves the mode unchanged.
        switch (dialogType) {
            case JFileChooser.CUSTOM_DIALOG:
                dialog.setMode(FileDialog.LOAD);
                break;
            case JFileChooser.SAVE_DIALOG:
                dialog.setMode(FileDialog.SAVE);
                break;
            case JFileChooser.OPEN_DIALOG:
                dialog.setMode(FileDialog.LOAD);
                break;
        }
    }

    /**
     * Looked up by reflection, as FileDialog may lack this method.
     */
    public void setMultiSelectionEnabled(boolean b) {
        try {
            FileDialog.class.getMethod("setMultipleMode", boolean.class).invoke(dialog, b);
            throw new UnsupportedOperationException("Not supported yet.");
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

    public void setFileSelectionMode(int mode) {
        System.out.println("setFileSelectionMode: " + mode);
    }

    public void addActionListener(ActionListener l) {
        listener = l;
    }

    public void setFileView(FileView fileView) {
    }

    public void setFileFilter(final FileFilter filter) {
        // Adapts a Swing FileFilter to AWT: each name is rebuilt as a File inside its directory
        // before filter.accept is called.
        dialog.setFilenameFilter(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return filter.accept(new File(dir, name));
            }
        });
    }

    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // approveButtonText is not used. The mode set by the last setDialogType, showOpenDialog or
        // showSaveDialog applies.
        return showDialog(parent);
    }

    /**
     * Looked up by reflection, as FileDialog may lack this method.
     * Falls back to the single selected file.
     */
    public File[] getSelectedFiles() {
        try {
            // Reflection keeps this working where FileDialog has no getFiles method. The fallback
            // is a one-element array, and that element is null when nothing was chosen.
            return (File[]) FileDialog.class.getMethod("getFiles").invoke(dialog);
        } catch (Exception ex) {
            return new File[]{getSelectedFile()};
        }
    }
}
