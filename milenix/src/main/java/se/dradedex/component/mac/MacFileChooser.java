/*
 * Implements the FileChooser interface on top of a native file dialog reached through a proxy, so
 * callers written with JFileChooser constants can use the native dialog. Setters translate
 * JFileChooser modes and filters into dialog calls. Both show methods read the dialog result after
 * setVisible returns and map it to APPROVE_OPTION or CANCEL_OPTION. Only open dialogs are
 * supported: the save type and showSaveDialog throw, and the file view and selected file setters
 * do nothing.
 */
package se.dradedex.component.mac;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import net.milenix.util.CrossThreadProxyFactory;

import se.dradedex.component.FileChooser;

public class MacFileChooser implements FileChooser {
    
    // Native dialog calls run on a single daemon thread, separate from the Swing EDT.
    private static final ExecutorService NATIVE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        // The thread is a daemon, so a pending native call does not keep the JVM from exiting.
        Thread t = new Thread(runnable, "Native-Dispatch-Thread");
        t.setDaemon(true);
        return t;
    });
    
    // Proxy that forwards calls to the native dialog on the native executor thread.
    private final NativeFileDialog dlg = CrossThreadProxyFactory.createProxy(NativeFileDialog.class, new Class[]{String.class, int.class}, new Object[]{"", 0}, NATIVE_EXECUTOR);
    
    private ActionListener listener;
    private final List<String> allowedTypes = new ArrayList<>();
    /**
     * Result of the last showDialog call. showDialogAsync leaves it unchanged.
     */
    int retVal;

    public void setDialogType(int dialogType) {
        if (dialogType == JFileChooser.SAVE_DIALOG) {
            throw new UnsupportedOperationException("Save type currently not supported");
        }
    }

    public void setMultiSelectionEnabled(boolean enable) {
        dlg.setMultipleMode(enable);
    }

    public void setFileSelectionMode(int mode) {
        // Any other mode value is ignored and leaves the dialog's current settings in place.
        switch (mode) {
            case JFileChooser.FILES_ONLY: dlg.setCanChooseDirectories(false); dlg.setCanChooseFiles(true); break;
            case JFileChooser.DIRECTORIES_ONLY: dlg.setCanChooseDirectories(true); dlg.setCanChooseFiles(false); break;
            case JFileChooser.FILES_AND_DIRECTORIES: dlg.setCanChooseDirectories(true); dlg.setCanChooseFiles(true); break;
        }
    }

    public void addActionListener(ActionListener al) {
        listener = al;
    }

    public void setFileView(FileView fv) {
        // Ignore
    }
    
    public void setFileFilter(FileFilter ff) {
        if (!(ff instanceof FileNameExtensionFilter))
            throw new IllegalArgumentException("filter is not a FileNameExtensionFilter");
        FileNameExtensionFilter extFilter = (FileNameExtensionFilter)ff;
        // Extensions accumulate across calls, so a second filter adds to the first one's types
        // rather than replacing them.
        for (String ext : extFilter.getExtensions()) {
            allowedTypes.add(ext);
        }
        dlg.setAllowedFileTypes(allowedTypes);
    }

    public File[] getSelectedFiles() {
        return dlg.getFiles();
    }

    public void setCurrentDirectory(File file) {
        // A null directory is passed through as a null path.
        dlg.setDirectory(file != null ? file.getAbsolutePath() : null);
    }

    public File getCurrentDirectory() {
        String dir = dlg.getDirectory();
        return dir != null ? new File(dir) : null;
    }

    public void setSelectedFile(File file) {
        // Ignore
    }

    public File getSelectedFile() {
        String path = dlg.getFile();
        return path != null ? new File(path) : null;
    }

    public void setDialogTitle(String title) {
        dlg.setTitle(title);
    }

    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // parent and approveButtonText are unused. The listener is notified before retVal is
        // stored, and only on approval.
        dlg.setVisible(true);
        
        // A native result of 1 means the user confirmed the selection
        if (dlg.getResult() == 1) {
            if (listener != null) {
                listener.actionPerformed(new ActionEvent(this, 0, "ApproveSelection"));
            }
            retVal = JFileChooser.APPROVE_OPTION;
        } else {
            retVal = JFileChooser.CANCEL_OPTION;
        }
        return retVal;
    }

    public CompletableFuture<Integer> showDialogAsync(Component parent, String approveButtonText) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        // Each call starts a new thread that waits for the dialog. Unlike showDialog, it neither
        // notifies the listener nor updates retVal, and any exception from the proxy calls fails
        // the future instead of escaping.
        new Thread(() -> {
            try {
                dlg.setVisible(true);
            
                int result = dlg.getResult() == 1 ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;

                future.complete(result);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }, "Native-Dialog-Thread").start();
        return future;
    }
    
    public int showOpenDialog(Component parent) {
        // Delegates with no button text, so it follows showDialog's listener and retVal behavior.
        return showDialog(parent, null);
    }

    public int showSaveDialog(Component parent) throws HeadlessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
