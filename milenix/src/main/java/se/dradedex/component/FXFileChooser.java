/*
 * Implements a Swing-style file and directory chooser API with JavaFX dialogs. showDialog opens an
 * undecorated, application-modal Swing dialog whose setVisible call blocks the caller. When that
 * dialog gains focus it schedules the JavaFX dialog on the FX thread, and that task stores the
 * result in selectedFiles and hides the modal dialog, which unblocks showDialog. The setters only
 * record state that this task reads, and the static initialiser starts the JavaFX runtime once
 * when its classes are present.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

/**
 * A file chooser that shows the native JavaFX file and directory dialogs while
 * an undecorated Swing modal dialog blocks the calling window.
 */
class FXFileChooser implements FileChooser, DirectoryChooser {

    /**
     * True when javafx.stage.FileChooser could be loaded; set once by the static initialiser.
     */
    public static final boolean FX_AVAILABLE;

    public static FileChooser createFileChooser() {
        return new FXFileChooser();
    }

    /**
     * Files-and-directories mode still gets the JavaFX file dialog, since only DIRECTORIES_ONLY
     * selects the directory dialog in showDialog.
     */
    public static FileChooser createFilesChooser() {
        FXFileChooser chooser = new FXFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);
        return chooser;
    }

    public static DirectoryChooser createDirectoryChooser() {
        FXFileChooser chooser = new FXFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser;
    }

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private int fileSelectionMode = JFileChooser.FILES_ONLY;
    private String title;
    /**
     * Holds the result: null means nothing was chosen, otherwise one or more files; showDialog
     * returns APPROVE_OPTION exactly when this is non-null.
     */
    private File[] selectedFiles;
    private File currentDirectory;
    private FileFilter fileFilter;
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private boolean multiSelectionEnabled;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Property setters">
    @Override
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        this.multiSelectionEnabled = b;
    }

    public boolean isMultiSelectionEnabled() {
        return multiSelectionEnabled;
    }

    @Override
    public void setFileSelectionMode(int mode) {
        this.fileSelectionMode = mode;
    }

    public boolean isFileSelectionEnabled() {
        return fileSelectionMode == JFileChooser.FILES_ONLY
            || fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES;
    }

    public boolean isDirectorySelectionEnabled() {
        return fileSelectionMode == JFileChooser.DIRECTORIES_ONLY
            || fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES;
    }
    // </editor-fold>

    private ActionListener listener;

    @Override
    public void addActionListener(ActionListener l) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = l;
    }

    @Override
    public void setFileView(FileView fileView) {
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        this.fileFilter = filter;
    }

    /**
     * The JavaFX chooser in use, or null until the FX task creates it; the focus handler uses it
     * to tell the first focus event from later ones.
     */
    private Object chooser = null;

    static {
        boolean isFx;
        try {
            Class.forName("javafx.stage.FileChooser");
            isFx = true;
            // Creating a JFXPanel starts the JavaFX runtime that Platform.runLater needs.
            new JFXPanel(); // Initialize JavaFX
        } catch (ClassNotFoundException e) {
            isFx = false;
        }
        FX_AVAILABLE = isFx;
    }

    private JDialog modal;

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // Cleared so that the first focus event of this call opens a new JavaFX dialog.
        chooser = null;
        modal = new JDialog(
            parent instanceof Window
            ? (Window) parent
            : SwingUtilities.getWindowAncestor(parent),
            Dialog.ModalityType.APPLICATION_MODAL
        );
        modal.setUndecorated(true);
        modal.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent fe) {
                try {
                    // Short pause before the JavaFX dialog is opened
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    // An interrupted pause is only logged, and the dialog still opens.
                    Logger.getLogger(FXFileChooser.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Later focus events do not reopen the chooser; while no result exists, the modal
                // dialog is sent to the back so it does not cover the JavaFX dialog.
                if (chooser == null) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Walks up to the nearest existing ancestor before it is used as the
                            // initial directory; for example a deleted /a/b/c becomes /a/b if that
                            // exists, or null if no ancestor does.
                            currentDirectory = ensureExists(currentDirectory);
                            try {
                                if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                                    javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
                                    FXFileChooser.this.chooser = chooser;
                                    chooser.setTitle(title);
                                    chooser.setInitialDirectory(currentDirectory);
                                    File f = getSelectedFile();
                                    // A previous selection that is still a directory takes
                                    // priority as the starting point.
                                    if (f != null && f.isDirectory()) {
                                        chooser.setInitialDirectory(f);
                                    }
                                    // setSelectedFile moves the current directory to the parent,
                                    // the next line resets it to the dialog's initial directory,
                                    // and the step after the branches sets it to the chosen
                                    // directory itself, so a cancel leaves the initial directory.
                                    setSelectedFile(chooser.showDialog(null));
                                    setCurrentDirectory(chooser.getInitialDirectory());
                                } else {
                                    javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
                                    FXFileChooser.this.chooser = chooser;
                                    chooser.setTitle(title);
                                    chooser.setInitialDirectory(currentDirectory);
                                    File f = getSelectedFile();
                                    // Only the name of a previously selected regular file is
                                    // offered, as the suggested file name.
                                    if (f != null && f.isFile()) {
                                        chooser.setInitialFileName(f.getName());
                                    }
                                    if (fileFilter instanceof FileNameExtensionFilter) {
                                        FileNameExtensionFilter extFilter = (FileNameExtensionFilter) fileFilter;
                                        List<String> ext = new ArrayList<>();
                                        for (String extension : extFilter.getExtensions()) {
                                            // Normalises each extension to a glob: png, .png and
                                            // *.png all become *.png.
                                            ext.add(extension.replaceAll("^\\*?\\.?(.*)$", "*.$1"));
                                        }
                                        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                                            extFilter.getDescription(), ext));
                                    }
                                    // Save dialogs and single-file opens go through
                                    // setSelectedFile, multi-select stores the returned list
                                    // directly, and a cancel in any of them leaves selectedFiles
                                    // null.
                                    if (dialogType == JFileChooser.SAVE_DIALOG) {
                                        setSelectedFile(chooser.showSaveDialog(null));
                                    } else { // openDialog
                                        if (isMultiSelectionEnabled()) {
                                            List<File> files = chooser.showOpenMultipleDialog(null);
                                            if (files != null) {
                                                selectedFiles = files.toArray(new File[files.size()]);
                                            } else {
                                                selectedFiles = null;
                                            }
                                        } else {
                                            setSelectedFile(chooser.showOpenDialog(null));
                                        }
                                    }
                                }
                                File sel = getSelectedFile();
                                if (sel != null) {
                                    // A chosen directory becomes the current directory itself, a
                                    // file makes it the file's parent, and under multi-selection
                                    // the first file decides.
                                    setCurrentDirectory(sel.isDirectory() ? sel : sel.getParentFile());
                                }
                            } finally {
                                // Hiding the modal dialog in finally ends the blocking setVisible
                                // in showDialog even if the JavaFX code throws.
                                modal.setVisible(false);
                            }
                        }

                        private File ensureExists(File dir) {
                            while (dir != null && !dir.exists()) {
                                dir = dir.getParentFile();
                            }
                            return dir;
                        }
                    });
                } else {
                    if (selectedFiles == null) {
                        modal.toBack();
                    }
                }
            }
        });
        // Blocks until the FX task hides the dialog; dispose then releases it, since each call
        // builds a new one.
        modal.setVisible(true);
        modal.dispose();

        // The listener, if one is set, is notified only on approval, before APPROVE_OPTION is
        // returned.
        if (selectedFiles != null) {
            if (listener != null) {
                listener.actionPerformed(new ActionEvent(this, 0, JFileChooser.APPROVE_SELECTION));
            }
            return JFileChooser.APPROVE_OPTION;
        } else {
            return JFileChooser.CANCEL_OPTION;
        }
    }

    @Override
    public int showSaveDialog(Component parent) throws HeadlessException {
        // The dialog type stays set after this call; showOpenDialog sets it back to OPEN_DIALOG.
        setDialogType(JFileChooser.SAVE_DIALOG);
        return showDialog(parent, "Ok");
    }

    @Override
    public File[] getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void setCurrentDirectory(File dir) {
        currentDirectory = dir;
    }

    @Override
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public void setSelectedFile(File file) {
        // A non-null file replaces any previous selection and moves the current directory to its
        // parent; null clears the selection.
        if (file != null) {
            selectedFiles = new File[1];
            selectedFiles[0] = file;
            setCurrentDirectory(file.getParentFile());
        } else {
            selectedFiles = null;
        }
    }

    @Override
    public File getSelectedFile() {
        // Returns the first entry, so under multi-selection only the first chosen file.
        return selectedFiles != null && selectedFiles.length > 0
            ? selectedFiles[0] : null;
    }

    @Override
    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public int showOpenDialog(Component parent) {
        setDialogType(JFileChooser.OPEN_DIALOG);
        return showDialog(parent, "Ok");
    }

}
