package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** 
 * A class that represents a file and that can cache certain file properties that are expensive to fetch.
 * Keep it alive for just as long as the file doesn't change properties or is deleted.
 * <p>
 * CachedFile has a boolean property, <code>cacheing</code>, set to <code>true</code> by default,
 * meaning that certain properties will be cached the first time the property is fetched.
 * 
 * @see Cached#isCacheing()
 * @see Cached#setCacheing(boolean) 
 */

public class CachedFile extends File implements Cached {
    /**
     * Null in any of these fields means "not fetched yet"; a value means it was cached.
     */
    private Boolean directory;
    private Boolean symbolicLink;
    private Long lastMod;
    private Long creationTime;
    private Long length;
    private Boolean exists;
    private boolean cacheing = true;
    
    public CachedFile(File parent, String child) {
        super(parent, child);
    }

    public CachedFile(String parent, String child) {
        super(parent, child);
    }

    public CachedFile(String pathname) {
        super(pathname);
    }
    
    public CachedFile(File f) {
        super(f.getParentFile(), f.getName());
    }

    /**
     * Used by directory listing, which already has all attributes from one pass, so no lookups are
     * repeated later.
     */
    CachedFile(File f, boolean directory, boolean symbolicLink, long lastMod, long creationTime, long length) {
        super(f.getParentFile(), f.getName());
        this.directory = directory;
        this.lastMod = lastMod;
        this.creationTime = creationTime;
        this.length = length;
        // Existence is assumed because the file was just seen in a listing.
        this.exists = true;
    }
    
    public CachedFile(File parent, String child, boolean directory) {
        super(parent, child);
        this.directory = directory;
        this.exists = true;
    }

    /**
     * Resets the cached values so they are fetched again; creationTime is not reset here.
     */
    public void clear() {
        directory = null;
        symbolicLink = null;
        lastMod = null;
        length = null;
        exists = null;
    }    

    public boolean isCacheing() {
        return cacheing;
    }

    public void setCacheing(boolean cacheing) {
        this.cacheing = cacheing;
    }
    
    @Override
    public boolean isDirectory() {
        // Cached on first call regardless of the cacheing flag.
        if (directory == null) {
            directory = super.isDirectory();
        }
        return directory;
    }

    public boolean isSymbolicLink() {
        if (symbolicLink == null) {
            symbolicLink = CachedFileSupport.isSymbolicLink(this);
        }
        return symbolicLink;
    }
    
    @Override
    public long lastModified() {
        // With cacheing off every call goes to the file system and the cached value is left
        // untouched.
        if (!cacheing) {
            return super.lastModified(); // NOSONAR
        }
        else {
            if (lastMod == null) {
                lastMod = super.lastModified(); // NOSONAR
            }
            return lastMod;
        }
    }

    @Override
    public boolean setLastModified(long time) {
        boolean ok = super.setLastModified(time); // NOSONAR
        if (ok) {
            // Keeps the cache in step with the file only when the write succeeded.
            lastMod = time;
        }
        return ok;
    }

    public long getCreationTime() {
        // Cached even when cacheing is off, like isDirectory and isSymbolicLink.
        if (creationTime == null) {
            creationTime = Cached.getCreationTime(this);
        }
        return creationTime;
    }
    
    @Override
    public long length() {
        if (!cacheing) {
            return super.length(); // NOSONAR
        }
        else {
            if (length == null) {
                length = super.length(); // NOSONAR
            }
            return length;
        }
    }
    
    @Override
    public boolean exists() {
        if (!cacheing) {
            return super.exists(); // NOSONAR
        }
        else {
            if (exists == null) {
                exists = super.exists(); // NOSONAR
            }
            return exists;
        }    
    }
    
    @Override
    public File toFile() {
        // Returns a plain File so callers get no cached state.
        return new File(getParentFile(), getName());
    }
    
    @Override
    public CachedFile[] listFiles() {
        return listFiles(this);
    }
    
    @Override
    public CachedFile[] listFiles(FileFilter filter) {
        return listFiles(this, filter);
    }
    
    public static CachedFile[] listFiles(File dir) {
        return listFiles(dir, (FileFilter)null);
    }
    
    /**
     * Lists the files in the directory specified.
     * 
     * @return an array of CachedFiles or null in case an IOException occurred
     */
    public static CachedFile[] listFiles(File file, FileFilter filter) {
        try {
            return filter(CachedFileSupport.listContent(file), filter);
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /** Reads the contents of this directory and returns it as an array of CachedFiles.
     */
    public CachedFile[] listContent() throws IOException {
        return listContent(this);
    }

    public CachedFile[] listContent(FileFilter filter) throws IOException {
        return listContent(this, filter);
    }
    
    public static CachedFile[] listContent(File dir) throws IOException {
        return listContent(dir, (FileFilter)null);
    }
    
    /** Reads the contents of a directory and returns it as an array of CachedFiles,
     * filtered by the given filter if it is not null.
     */    
    public static CachedFile[] listContent(File file, FileFilter filter) throws IOException {
        return filter(CachedFileSupport.listContent(file), filter);
    }

    public static List<CachedFile> fastListContent(File file) throws IOException {
        return fastListContent(file, null);
    }
    
    /** Lists the contents of a directory, using a registered fast lister if there is one.
     * Returns the files as a list, filtered by the given filter if it is not null.
     */
    public static List<CachedFile> fastListContent(File file, FileFilter filter) throws IOException  {
        return filter(CachedFileSupport.fastListContent(file),filter);
    }
        
    public static Map<String, CachedFile> map(File dir) {
        CachedFile[] contents = CachedFile.listFiles(dir);
        // Capacity 1 when listing fails, since HashMap needs a positive size hint to be useful.
        Map<String,CachedFile> theMap = new HashMap<>(contents != null ? contents.length : 1);
        if (contents != null) {
            for (CachedFile f: contents) {
                theMap.put(f.getName(),f);
            }
        } 
        return theMap;
    }
    
    public static TreeMap<String, CachedFile> treeMap(File dir) {
        // Keys are file names in natural String order, so iteration is sorted and case sensitive.
        TreeMap<String, CachedFile>theMap = new TreeMap<>();
        CachedFile[] contents = CachedFile.listFiles(dir);
        if (contents != null) {
            for (CachedFile f: contents) {
                theMap.put(f.getName(),f);
            }
        }
        return theMap;
    }
    
    private File[] standardListFiles() {
        return super.listFiles();
    }

    /** Filters a list of CachedFiles with a FileFilter.
     * Returns the given list itself if the filter is null.
     */
    public static List<CachedFile> filter(List<CachedFile> allFiles, FileFilter filter) {
        if (filter == null) {
            return allFiles;
        }
    
        return allFiles.stream()
            .filter(f -> filter.accept(f))
            .collect(Collectors.toList());
    }
    
    public static CachedFile[] filter(File[] allFiles, FileFilter filter) {
        if (allFiles == null) {
            return null;
        }
        // Without a filter, an array that is already CachedFile[] is returned as is, not copied.
        if (filter == null && allFiles instanceof CachedFile[]) {
            return (CachedFile[])allFiles;
        }
        
        ArrayList<File> files = new ArrayList<>();
        for (File f : allFiles) {
            if (filter == null || filter.accept(f)) {
                files.add(f);
            }
        }
        // Every element must be a CachedFile or toArray throws ArrayStoreException.
        return files.toArray(new CachedFile[files.size()]);
    }
}
