package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Keeps track of the files in one directory, keyed by their lower case base name.
 * 
 * Lookups are made with the file name of the image source; the extension of the
 * cached file may differ from that of the source.
 *
 */
class DiskCache {
    
    private File dir;
    
    private Map<String,File> contents;
    
    public DiskCache(File dir) {
        this.dir = dir;
    }
    
    public File getDir() {
        return dir;
    }
    
    public void setDir(File dir) {
        this.dir = dir;
        invalidate();
    }
    
    /**
     * Keys ignore extension and case, so "IMG.JPG" and "img.png" map to the same key. Among
     * colliding files, the one listed last wins.
     */
    protected String keyOf(File f) {
        return IO.baseName(f).toLowerCase();
    }
    
    protected String createKey(File f) {
        return keyOf(f);
    }
    
    /**
     * The directory is listed lazily once, with double-checked locking. The field is not volatile.
     * invalidate() forces the next call to list the directory again.
     */
    public Map<String,File> getContents() {
        if (contents == null) {
            synchronized(this) {
                if (contents == null) {
                    Map<String,File> c = new HashMap<>();
                    
                    // If the directory does not exist or cannot be listed, the result is an empty
                    // map.
                    File[] files = dir.listFiles();
                    
                    if (files != null) {
                        for (File f: files)
                            c.put(createKey(f), f);
                    }
                    contents = c;
                }
            }
        }
        return contents;
    }
    
    /**
     * Look up the cached entry for a file, using "png" as extension if none is cached.
     * 
     * @param mainFile  Source file
     */
    public Entry get(File mainFile) {
        // If there is no cached file, falls back to an entry with the source's base name and a
        // "png" extension.
        File f = getContents().get(keyOf(mainFile));
        if (f == null) {
            return get(mainFile, "png");
        } else {
            return new Entry(f);
        }
    }
    
    public Entry get(File mainFile, String defaultExtension) {
        File f = getContents().get(keyOf(mainFile));
        if (f == null) {
            return new Entry(new File(dir, IO.ofType(mainFile, defaultExtension)));
        } else {
            return new Entry(f);
        }
    }
    
    /**
     * Here the key is used as given, so the caller must supply it already in lowercase base-name
     * form.
     */
    public Entry get(String key, String defaultExtension) {
        
        File f = getContents().get(key);
        if (f == null) {
            return new Entry(new File(dir, IO.ofType(key, defaultExtension)));
        } else {
            return new Entry(f);
        }
    }
    
    public void invalidate() {
        contents = null;
    }

    /**
     * An entry in the cache must be associated with a file.
     * 
     */
    public class Entry {
        /**
         * The actual file.
         */
        private File file;
        
        public Entry(File file) {
            if (file == null) throw new IllegalArgumentException("Passing null file");            
            this.file = file;
        }
        
        /**
         * Returns the actual file.
         * 
         * @return File
         */
        public File getFile() {
            return file;
        }

        /**
         * Checks the cached listing, not the disk, so it reflects the last listing plus any
         * changes made through entries.
         */
        public boolean exists() {
            return getContents().containsKey(createKey(file));
        }

        /**
         * Delete this entry, that is, delete file and remove from the cache.
         * 
         * @throws IOException
         */
        public void delete() throws IOException {
            if (file.exists()) {
                if (!file.delete())
                    throw new IOException("Can't delete file " + file);
                getContents().remove(createKey(file));
            }
        }
        
        /**
         * Rename entry, keeping the extension
         * 
         * @param newBaseName
         * @throws IOException
         */
        public void setName(String newBaseName) throws IOException {
            if (file.exists()) {
                // The new name keeps the current extension, for example "a.jpg" renamed to "b"
                // becomes "b.jpg".
                File newFile = new File(dir, newBaseName + "." + IO.extensionOf(file));
                if (!file.renameTo(newFile))
                    throw new IOException("Can't rename file " + file + " to " + newFile);
                getContents().remove(createKey(file));
                getContents().put(createKey(newFile), newFile);
                file = newFile;
            }
        }
        
        /**
         * The given DiskCache represents the same set of files, but in different locations.
         * This moves this entry to the context of the other DiskCache.
         *
         * @param dest
         * @throws IOException
         */
        public void moveTo(DiskCache dest) throws IOException {
            if (file.exists()) {
                // Keeps the same file name in the destination directory and creates that directory
                // if needed.
                File destFile = new File(dest.getDir(), file.getName());
                dest.getDir().mkdirs();
                if (!file.renameTo(destFile))
                    throw new IOException("Can't move file " + file + " to " + destFile);
                getContents().remove(createKey(file));
                dest.getContents().put(createKey(destFile), destFile);
            }
        }

        /**
         * Add this entry's file to the cache if it exists.
         */
        void register() {
            if (file.exists()) {
                getContents().put(createKey(file), file);
            }
        }
        
        public String toString() {
            return "Entry{" + createKey(file) + " -> " + file + "}";
        }
    }

}
