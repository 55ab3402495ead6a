package se.dradedex.milenix.io;

import java.io.File;

/**
 * A directory that always reports itself as a directory,
 * for use in virtual tree structures.
 */
public class VirtualDirectory extends File {

    public VirtualDirectory(File parent, String child) {
        super(parent, child);
    }

    @Override
    public boolean isDirectory() {
        return true; // Even if it doesn't exist on disk
    }
}
