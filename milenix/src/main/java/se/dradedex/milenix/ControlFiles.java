package se.dradedex.milenix;

import java.io.File;

/**
 * Encapsulates knowledge of control files.
 */
public class ControlFiles {
    /**
     * The control files of a folder (albumfiles.txt, comments.properties, meta.properties) live in
     * the folder itself, where every reader and writer looks for them. A folder whose file sits
     * only in its ".milenix" subfolder (the layout of some versions) is read and written there
     * instead, until FileCollection moves it up (see FileCollection#setAllowUpgrading). These only
     * build paths and create nothing.
     */
    public static File albumfiles(File dir) { return locate(dir, "albumfiles.txt"); }
    public static File comments(File dir) { return locate(dir, "comments.properties"); }
    public static File meta(File dir) { return locate(dir, "meta.properties"); }
    public static File milenix(File dir) { return new File(dir, ".milenix"); }

    private static File locate(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) {
            File inMilenix = new File(milenix(dir), name);
            if (inMilenix.exists()) {
                return inMilenix;
            }
        }
        return f;
    }

    /**
     * Moves the control files found only in the ".milenix" subfolder up into the folder itself.
     * @return true if a file was moved
     */
    static boolean upgrade(File dir) {
        boolean moved = false;
        for (String name : new String[] { "albumfiles.txt", "comments.properties", "meta.properties" }) {
            File f = new File(dir, name);
            File inMilenix = new File(milenix(dir), name);
            if (!f.exists() && inMilenix.exists()) {
                moved |= inMilenix.renameTo(f);
            }
        }
        return moved;
    }
}
