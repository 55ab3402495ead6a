/*
 * Keeps an in-memory index of the image files in one directory, built lazily by getContents from a
 * listing of that directory and keyed by the lowercased base name. The get methods return an Entry
 * wrapping either an indexed file or a path made from the directory and a default extension. Entry
 * operations change the disk first and update the index only after that step succeeds. Changing
 * the directory or calling invalidate drops the index, and the next access rebuilds it.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.io.CachedFile;
import se.dradedex.util.IO;

/**
 * Simple file cache to store images on the disk.
 */
class ImageDiskCache {
    /**
     * The directory where the cached files reside
     */
    private File dir;
    /**
     * The cache contents, keyed by lower case base name
     */
    private Map<String,File> contents;

    public ImageDiskCache(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    public void setDir(File dir) {
        this.dir = dir;
        // The index describes the old directory, so it is dropped here and rebuilt from the new
        // one on next access.
        invalidate();
    }

    private static String keyOf(File f) {
      return IO.baseName(f).toLowerCase();
    }

    public Map<String,File> getContents() {
        if (contents == null) {
            // The map is filled in a local and assigned only when complete, and a thread that
            // waited on the lock reuses the finished map instead of listing again.
            synchronized (this) {
                if (contents == null) {
                    Map<String,File> c = new HashMap<String,File>();
                    CachedFile[] files  = CachedFile.listFiles(dir);
                    // A null listing leaves the index empty rather than failing.
                    if (files != null) {
                        for (File f : CachedFile.listFiles(dir)) {
                          // Names that lowercase to the same key overwrite each other, so the last
                          // one listed is kept.
                          c.put(keyOf(f), f);
                      }
                    }
                    contents = c;
                }
            }
        }
        return contents;
    }

    /**
     * Get the cached file for the specified file. The cached file may
     * not exist but will still be returned.
     */
    public Entry get(File mainFile) {
        File f = getContents().get(keyOf(mainFile));
        if (f == null) {
            // With no indexed match, the path falls back to a png file in the cache directory.
            return get(mainFile, "png");
        } else {
            return new Entry(f);
        }
    }

    /**
     * Get the cached file for the specified file. The extension of the
     * file will be replaced by the specified default extension if the
     * cache does not exist.
     */
    public Entry get(File mainFile, String defaultExtension) {
        File f = getContents().get(keyOf(mainFile));
        if (f == null) {
            // The returned path need not exist yet, so callers check Entry.exists before reading
            // it.
            return new Entry(new File(dir, IO.ofType(mainFile, defaultExtension)));
        } else {
            return new Entry(f);
        }
    }

    public void invalidate() {
        contents = null;
    }

    public class Entry {
        private File file;

        public Entry(File file) {
            if (file == null) {
                throw new IllegalArgumentException("Passing null file");
            }

            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public boolean exists() {
            // Checks the index, not the disk, so a file added to the directory by other means
            // counts only after invalidate or register.
            return getContents().containsKey(keyOf(file));
        }

        public void delete() throws IOException {
            if (file.exists()) {
                if (!file.delete()) {
                    throw new IOException("Can't delete file " + file);
                }
                // The key is removed only after a successful delete, so a failed delete leaves the
                // index unchanged.
                getContents().remove(keyOf(file));
            }
        }

        public void setName(String newBaseName) throws IOException {
            if (file.exists()) {
                // Only the base name changes; the old extension is kept.
                File newFile = new File(dir, newBaseName + "." + IO.extensionOf(file));
                if (!file.renameTo(newFile)) {
                    throw new IOException("Can't rename file " + file + " to " + newFile);
                }
                getContents().remove(keyOf(file));
                getContents().put(keyOf(newFile), newFile);
                file = newFile;
            }
        }

        public void moveTo(ImageDiskCache dest) throws IOException {
            if (file.exists()) {
                File destFile = new File(dest.getDir(), file.getName());
                dest.getDir().mkdirs();
                if (!file.renameTo(destFile)) {
                    throw new IOException("Can't move file " + file + " to " + destFile);
                }
                getContents().remove(keyOf(file));
                // The key leaves this index and enters the destination's.
                dest.getContents().put(keyOf(destFile), destFile);
            }
        }

        void register() {
            if (file.exists()) {
                getContents().put(keyOf(file), file);
            }
        }
    }
}
