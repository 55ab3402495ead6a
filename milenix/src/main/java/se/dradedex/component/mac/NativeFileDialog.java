package se.dradedex.component.mac;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's open dialog, through an AWT file dialog, which is native on the Mac. Unlike the
 * AWT dialog, getFile gives the whole path of the chosen file. Directories are chosen on the Mac
 * through the apple.awt.fileDialogForDirectories property.
 */
public class NativeFileDialog {

    private static final String DIRECTORIES_PROPERTY = "apple.awt.fileDialogForDirectories";

    private final FileDialog dialog;
    private boolean canChooseDirectories = false;
    private boolean canChooseFiles = true;
    private final List<String> allowedFileTypes = new ArrayList<>();
    private int result;

    /**
     * @param mode FileDialog.LOAD or FileDialog.SAVE
     */
    public NativeFileDialog(String title, int mode) {
        dialog = new FileDialog((Frame) null, title, mode);
    }

    public void setMultipleMode(boolean enable) {
        dialog.setMultipleMode(enable);
    }

    public void setCanChooseDirectories(boolean canChooseDirectories) {
        this.canChooseDirectories = canChooseDirectories;
    }

    public void setCanChooseFiles(boolean canChooseFiles) {
        this.canChooseFiles = canChooseFiles;
    }

    /**
     * @param types file name extensions; empty allows any file
     */
    public void setAllowedFileTypes(List<String> types) {
        allowedFileTypes.clear();
        for (String type : types) {
            allowedFileTypes.add(type.toLowerCase());
        }
        dialog.setFilenameFilter((dir, name) -> {
            int dot = name.lastIndexOf('.');
            return allowedFileTypes.isEmpty()
                    || (dot >= 0 && allowedFileTypes.contains(name.substring(dot + 1).toLowerCase()));
        });
    }

    public File[] getFiles() {
        return dialog.getFiles();
    }

    public void setDirectory(String dir) {
        dialog.setDirectory(dir);
    }

    public String getDirectory() {
        return dialog.getDirectory();
    }

    /**
     * @return the path of the chosen file, null if none was chosen
     */
    public String getFile() {
        if (dialog.getFile() == null) {
            return null;
        }
        return new File(dialog.getDirectory(), dialog.getFile()).getPath();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * Showing blocks until the user closes the dialog; getResult then tells how.
     */
    public void setVisible(boolean visible) {
        if (!visible) {
            dialog.setVisible(false);
            return;
        }
        String oldValue = System.getProperty(DIRECTORIES_PROPERTY);
        System.setProperty(DIRECTORIES_PROPERTY, String.valueOf(canChooseDirectories && !canChooseFiles));
        try {
            dialog.setVisible(true);
        } finally {
            if (oldValue == null) {
                System.clearProperty(DIRECTORIES_PROPERTY);
            } else {
                System.setProperty(DIRECTORIES_PROPERTY, oldValue);
            }
        }
        result = dialog.getFile() != null ? 1 : 0;
    }

    /**
     * @return 1 when the user chose, 0 when the user cancelled
     */
    public int getResult() {
        return result;
    }
}
