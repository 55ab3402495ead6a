package net.milenix.projectgroups;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.MileNixUtilities;

/**
 * Storage of a list of potentially non-existing paths on disk. The paths are
 * backed by a file, and the contents are cached in memory. The cache is updated
 * automatically (lazily) using the last modified property of the backing file.
 * Changes made to the database are written to disk automatically using a
 * schedule.
 */
class PathDatabase {

    /**
     * Paths are stored one per line; a path containing a line break would be split into two
     * entries on the next load.
     */
    private final static Charset UTF_8 = Charset.forName("UTF-8");

    private final File backingFile;
    private long lastLoaded;
    private final HashSet<String> paths = new HashSet<>();
    private ScheduledFuture future;

    public PathDatabase(File backingFile) {
        this.backingFile = backingFile;
        try {
            if (backingFile.exists()) {
                load();
            }
        } catch (IOException ex) {
            // A failed initial load is logged and the database starts empty.
            Logger.getLogger(PathDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public Set<String> getPaths() {
        ensureFresh();
        // Copy, so callers cannot alter the cache and iterating does not conflict with a reload.
        return new HashSet<>(paths);
    }

    public synchronized boolean addPath(String path) {
        ensureFresh();
        boolean res = paths.add(path);
        scheduleSave();
        return res;
    }

    public synchronized boolean removePath(String path) {
        ensureFresh();
        boolean res = paths.remove(path);
        scheduleSave();
        return res;
    }

    public boolean containsPath(String path) {
        ensureFresh();
        return paths.contains(path);
    }

    private void scheduleSave() {
        ///// schedule a save for a little while in the future
        if (future != null) {
            future.cancel(false);
        }
        future = MileNixUtilities.schedule(() -> {
            try {
                save();
            } catch (IOException ex) {
                Logger.getLogger(PathDatabase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    private void load() throws IOException {
        // Reload replaces the cache wholesale, so unsaved in-memory changes are lost if the file
        // changed on disk meanwhile.
        paths.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(backingFile, UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                paths.add(line);
            }
        }
        // Stamped with the clock rather than the file time, so a write by save() (modified time
        // after lastLoaded) triggers one reload of what was just written.
        lastLoaded = System.currentTimeMillis();
    }

    private void save() throws IOException {
        Set<String> snapshot;
        synchronized (this) {
            snapshot = new HashSet<>(paths);
        }
        try (PrintWriter writer = new PrintWriter(backingFile, UTF_8)) {
            for (String path : snapshot) {
                writer.println(path);
            }
        }
    }

    private synchronized void ensureFresh() {
        // lastModified is 0 for a missing file, so a deleted file never triggers a reload.
        if (backingFile.lastModified() > lastLoaded) {
            try {
                load();
            } catch (IOException ex) {
                Logger.getLogger(PathDatabase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
