package se.dradedex.milenix.io;

import java.io.File;

/**
 * A file that never reports itself as existing,
 * for use in virtual tree structures.
 */
public class VirtualFile extends File {
    public VirtualFile(File realFile) {
        super(realFile.getParentFile(), realFile.getName());
    }

    public VirtualFile(File parent, String name) {
        super(parent, name);
    }

    @Override
    public long lastModified() {
        return 0;
    }

    @Override
    public boolean exists() {
        // Tree walks and callers must not expect a real file behind it.
        return false; // Even if it exists on disk
    }
}
