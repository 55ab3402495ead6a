/*
 * Builds CachedFile arrays and lists from a directory, reading each entry's attributes during the
 * same walk so the returned objects start with their properties filled in. listContent does the
 * walk. fastListContent delegates to a registered lister when one is set, and otherwise copies the
 * listContent result into a list. The lister is held in a static field, so registering one changes
 * every later fast listing.
 */
package se.dradedex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.milenix.util.Profiler;
import net.milenix.util.ThrowingFunction;

import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Platform;

class CachedFileSupport {

    /** 
     * Lists the contents of one directory, reading the attributes of each file
     * in the same pass. Filtering is left to the caller.
     */
    static CachedFile[] listContent(final File file) throws IOException {
        final boolean isMac = Platform.isMac();
        
        try (Profiler.Sample _s = Profiler.profile("Reading file attributes")) {
            Path start = file.toPath();
            final ArrayList<CachedFile> files = new ArrayList<>();
            // Depth 1 with FOLLOW_LINKS passes every direct entry, subdirectories included, to
            // visitFile with the attributes of what a link points to. SimpleFileVisitor rethrows a
            // failure on any entry, so one unreadable entry makes the whole call throw
            // IOException.
            Files.walkFileTree(start, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
                    // Checking the interrupt flag for each entry lets a cancelled thread stop a
                    // long listing instead of finishing it.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new OperationAbortedException();
                    }
                    if (isMac) {
                   // Normalize accented characters in the path to NFC
                        String s = p.toString();
                        // Only paths not already in NFC are rebuilt, so in the usual case the Path
                        // from the walk is kept as it is.
                        if (!Normalizer.isNormalized(s, Normalizer.Form.NFC)) {
                            p = Paths.get(Normalizer.normalize(s, Normalizer.Form.NFC));
                        } 
                    }
                    CachedFile cf = new CachedFile(
                            p.toFile(),
                            attrs.isDirectory(),
                            attrs.isSymbolicLink(),
                            attrs.lastModifiedTime().toMillis(), 
                            attrs.creationTime().toMillis(),
                            attrs.size());
                    files.add(cf);
                    return FileVisitResult.CONTINUE;
                }
            });
            return files.toArray(new CachedFile[files.size()]);
        }
    }

    static boolean isSymbolicLink(File file) {
        Path p = file.toPath();
        return Files.isSymbolicLink(p);
    }

    private static ThrowingFunction<File, List<CachedFile>, IOException> fastLister = null;
    
    static List<CachedFile> fastListContent(File dir) throws IOException {
        if (fastLister != null) {
            try (Profiler.Sample _s = Profiler.profile("Reading files and directory attribute")) {
                return fastLister.apply(dir);
            }
        }
        else {
            // No fast lister registered
            File[] files = listContent(dir);
            
            // The cast below holds because listContent fills its array only with CachedFile
            // objects.
            ArrayList<CachedFile> list = new ArrayList<>(files.length);
            for (File f: files) {
                list.add((CachedFile)f);
            }
            return list;
        }
    }
    
    /** Sets the function that fastListContent uses to list a directory.
     */
    static void registerFastLister(ThrowingFunction<File, List<CachedFile>, IOException> lister) {
        CachedFileSupport.fastLister = lister;
    }
}
