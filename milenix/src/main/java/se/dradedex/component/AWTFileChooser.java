/*
 * Adapts an AWT FileDialog to the JFileChooser-style FileChooser interface. Directory, file,
 * title, filter and mode setters map onto the dialog. The show methods open the dialog, which
 * blocks until it closes; a chosen file then becomes APPROVE_OPTION and is reported to the single
 * registered ActionListener as APPROVE_SELECTION. Features the dialog cannot express, such as file
 * views and selection modes, are accepted and ignored.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * Make an AWT FileDialog look like a JFileChooser.
 *
 */
class AWTFileChooser implements FileChooser {

    private FileDialog dialog;

    /**
     * FileDialog can only be owned by a Frame or a Dialog, so any other Window is rejected.
     */
    public AWTFileChooser(Window parent) {
        if (parent instanceof Frame) {
            dialog = new FileDialog((Frame)parent);
        } else if (parent instanceof Dialog) {
            dialog = new FileDialog((Dialog)parent);
        } else {
            throw new IllegalArgumentException("Parent not instance of Frame or Dialog");
        }
    }

    @Override
    public void setCurrentDirectory(File dir) {
        if (dir != null) {
            dialog.setDirectory(dir.getAbsolutePath());
        }
    }

    @Override
    public File getCurrentDirectory() {
        // getDirectory() may return null before the dialog has been shown, and then null is
        // returned.
        String dir = dialog.getDirectory();
        return dir == null ? null : new File(dir);
    }

    @Override
    public void setSelectedFile(File file) {
        if (file != null) {
            // A file with no parent gives a null directory here, which setCurrentDirectory
            // ignores, so only the name is set.
            setCurrentDirectory(file.getParentFile());
            dialog.setFile(file.getName());
        } else {
            dialog.setFile(null);
        }
    }

    @Override
    public File getSelectedFile() {
        if (dialog.getFile() == null) {
            return null;
        } else {
            // Joins the dialog's directory and the chosen name; a null file name means the user
            // cancelled.
            return new File(dialog.getDirectory(), dialog.getFile());
        }
    }

    @Override
    public void setDialogTitle(String title) {
        dialog.setTitle(title);
    }
    /**
     * Holds at most one listener; each addActionListener call replaces the previous one.
     */
    private ActionListener listener;

    /**
     * The parent argument is not used, because the dialog's owner was fixed in the constructor.
     * The listener fires before the result code is returned.
     */
    private int showDialog(Component parent) {
        dialog.setVisible(true);
        if (dialog.getFile() != null && listener != null) {
            listener.actionPerformed(new ActionEvent(this, 0, JFileChooser.APPROVE_SELECTION));
        }
        return dialog.getFile() != null ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }

    @Override
    public int showOpenDialog(Component parent) {
        dialog.setMode(FileDialog.LOAD);
        return showDialog(parent);
    }

    @Override
    public int showSaveDialog(Component parent) {
        dialog.setMode(FileDialog.SAVE);
        return showDialog(parent);
    }

    @Override
    public void setDialogType(int dialogType) {
        switch (dialogType) {
            case JFileChooser.OPEN_DIALOG:
                dialog.setMode(FileDialog.LOAD);
                break;
            // Custom dialogs are treated as open dialogs; any other type leaves the mode
            // unchanged.
            case JFileChooser.CUSTOM_DIALOG:
                dialog.setMode(FileDialog.LOAD);
                break;
            case JFileChooser.SAVE_DIALOG:
                dialog.setMode(FileDialog.SAVE);
                break;
        }
    }

    @Override
    public void setMultiSelectionEnabled(boolean enabled) {
        try {
            // Called reflectively, and every exception in this block is printed to standard error
            // rather than passed to the caller.
            FileDialog.class.getMethod("setMultipleMode", boolean.class).invoke(dialog, enabled);
            throw new UnsupportedOperationException("Not supported yet.");
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | UnsupportedOperationException | InvocationTargetException ex) {
            System.err.println(ex);
        }
    }

    @Override
    public void setFileSelectionMode(int mode) {
        // Doesn't support anything but JFileChooser.FILES_ONLY
    }

    @Override
    public void addActionListener(ActionListener l) {
        listener = l;
    }

    @Override
    public void setFileView(FileView fileView) {
        // Not supported
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        // Adapts the Swing FileFilter to a FilenameFilter by rebuilding each candidate File from
        // its directory and name.
        dialog.setFilenameFilter((File dir, String name) -> filter.accept(new File(dir, name)));
    }

	/**
	 * The approve button text is ignored, because FileDialog offers no way to set it.
	 */
	@Override
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		return showDialog(parent);
	}

    @Override
    public File[] getSelectedFiles() {
        try {
            // Called reflectively. If the call fails, the single selection is returned as a
            // one-element array, whose element is null when nothing was chosen.
            return (File[]) FileDialog.class.getMethod("getFiles").invoke(dialog);
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException ex) {
            return new File[]{getSelectedFile()};
        }
    }
}
