package se.dradedex.milenix;

import java.io.File;

/**
 * Encapsulates knowledge of control files.
 */
public class ControlFiles {
    /**
     * All control files live in the ".milenix" subfolder of dir; these only build paths and create
     * nothing.
     */
    public static File albumfiles(File dir) { return new File(dir, ".milenix/albumfiles.txt"); }
    public static File comments(File dir) { return new File(dir, ".milenix/comments.properties"); }
    public static File meta(File dir) { return new File(dir, ".milenix/meta.properties"); }
    public static File milenix(File dir) { return new File(dir, ".milenix"); }
}
