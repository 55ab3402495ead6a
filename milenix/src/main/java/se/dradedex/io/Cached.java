/*
 * Describes a file whose expensive properties may be cached, with a switch to turn caching on or
 * off. The static helper reads a file's creation time in milliseconds and falls back to its
 * last-modified time if reading the attributes fails.
 */
package se.dradedex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public interface Cached {
    boolean isCacheing();
    void setCacheing(boolean cacheing);
    File toFile();
    
    long getCreationTime();
    
    static long getCreationTime(File f) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            FileTime creationTime = attrs.creationTime();
            return creationTime.toMillis();
        }
        catch (IOException ex) {
            return f.lastModified();
        }
    }
}
