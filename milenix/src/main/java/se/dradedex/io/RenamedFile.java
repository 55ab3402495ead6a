package se.dradedex.io;

import java.io.File;

/**
 * A LinkFile that presents a target file under another name.
 */
public class RenamedFile extends LinkFile {
    public RenamedFile(File parent, String name, File target) {
        super(parent,name,target);
    }

    public RenamedFile(String name, File target) {
        // Places the new name in the target's own directory.
        super(target.getParentFile(), name, target);
    }

}
