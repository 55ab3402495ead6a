/*
 * Stands in for a JFileChooser whose concrete class is given at construction, creating it only
 * when an open or save dialog is first shown. Until then each setter stores its value in a field
 * and each getter returns the stored value. instantiate then copies the stored listeners and
 * settings onto the new chooser. Once the chooser exists, every supported call goes straight to it
 * and the stored fields are no longer read.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;

/**
 * This Chooser wrapper instantiates a file chooser only when it is necessary to
 * show a dialog.
 */
public class DeferredChooser implements FileChooser, DirectoryChooser {

    /**
     * Must name JFileChooser or a subclass with an accessible no-argument constructor, since
     * instantiate creates it by reflection and casts the result.
     */
    private Class chooserClass;
    /**
     * Null until the first showOpenDialog or showSaveDialog; every method branches on this to
     * choose between the stored fields and the live chooser.
     */
    private JFileChooser chooser;
    /**
     * -1 marks that no mode was set, so instantiate leaves the chooser's own default in place.
     */
    private int fileSelectionMode = -1;
    private String title;
    private File selectedFile;
    private File currentDirectory;
    private FileFilter fileFilter;

    /**
     * ActionListeners added before the chooser exists, kept in the order given; they are all
     * handed over when it is created.
     */
    private LinkedList listenerList = new LinkedList();

    public DeferredChooser(Class chooserClass) {
        this.chooserClass = chooserClass;
    }

    @Override
    public void addActionListener(ActionListener l) {
        if (chooser == null) {
            listenerList.add(l);
        } else {
            chooser.addActionListener(l);
        }
    }

    @Override
    public void setDialogTitle(String title) {
        if (chooser == null) {
            this.title = title;
        } else {
            chooser.setDialogTitle(title);
        }
    }

    @Override
    public void setSelectedFile(File file) {
        if (chooser == null) {
            selectedFile = file;
        } else {
            chooser.setSelectedFile(file);
        }

    }

    @Override
    public File getSelectedFile() {
        if (chooser == null) {
            // Before any dialog has been shown this is only what setSelectedFile stored, or null
            // if it was never called.
            return selectedFile;
        } else {
            return chooser.getSelectedFile();
        }
    }

    @Override
    public void setFileSelectionMode(int mode) {
        if (chooser == null) {
            fileSelectionMode = mode;
        } else {
            chooser.setFileSelectionMode(mode);
        }
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        if (chooser == null) {
            fileFilter = filter;
        } else {
            chooser.setFileFilter(filter);
        }
    }

    @Override
    public void setCurrentDirectory(File dir) {
        if (chooser == null) {
            currentDirectory = dir;
        } else {
            chooser.setCurrentDirectory(dir);
        }
    }

    @Override
    public File getCurrentDirectory() {
        if (chooser == null) {
            return currentDirectory;
        } else {
            return chooser.getCurrentDirectory();
        }
    }

    @Override
    public int showOpenDialog(Component parent) {
        if (chooser == null) {
            instantiate();
        }
        // The same chooser is reused for every later dialog, so its selection and directory carry
        // over from one showing to the next.
        return chooser.showOpenDialog(parent);
    }

    @Override
    public int showSaveDialog(Component parent) {
        if (chooser == null) {
            instantiate();
        }
        return chooser.showSaveDialog(parent);
    }

    private void instantiate() {
        try {
            chooser = (JFileChooser) chooserClass.newInstance();
            Iterator it = listenerList.iterator();
            while (it.hasNext()) {
                chooser.addActionListener((ActionListener) it.next());
            }
            if (fileFilter != null) {
                chooser.setFileFilter(fileFilter);
            }
            if (fileSelectionMode != -1) {
                chooser.setFileSelectionMode(fileSelectionMode);
            }
            // The directory is applied before the selected file, since
            // JFileChooser.setSelectedFile may move the current directory to the file's parent, so
            // with both set the selected file's folder can take effect.
            if (currentDirectory != null) {
                chooser.setCurrentDirectory(currentDirectory);
            }
            if (selectedFile != null) {
                chooser.setSelectedFile(selectedFile);
            }
            if (title != null) {
                chooser.setDialogTitle(title);
            }
        } catch (IllegalAccessException ex) {
        } catch (InstantiationException ex) {
        }
    }

    @Override
    public void setDialogType(int dialogType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setFileView(FileView fileView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int showDialog(Component parent, String approveButtonText)
            throws HeadlessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public File[] getSelectedFiles() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
