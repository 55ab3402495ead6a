/*
 * Opens the system file browser at a file's location: the AWT BROWSE_FILE_DIR action where
 * supported, otherwise a Windows shell call that selects the item, otherwise opening the parent
 * directory; IOExceptions are logged, not thrown.
 */
package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.util.Platform;

/**
 * Wrapper class to use some desktop functionality on all platforms.
 */
public class MyDesktop {
    private MyDesktop() {

    }

    public static MyDesktop getDesktop() {
        return new MyDesktop();
    }

    public void browseFileDirectory(File file) {
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            desktop.browseFileDirectory(file);
        } else {
            try {
                if (Platform.isWindows()) {
                    Shell32Util.SHOpenFolderAndSelectItems(file);
                } else {
                    Desktop.getDesktop().open(file.getParentFile());
                }
            } catch (IOException ex) {
                Logger.getLogger(MyDesktop.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
