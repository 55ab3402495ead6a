/*
 * Caches a link's view of its target. The directory flag, length and existence are copied from the
 * target when the link is made and never change. The modification time can be refreshed by
 * setLastModified, and the creation time is read from the target on first use.
 */
package se.dradedex.io;

import java.io.File;

/**
 * A LinkFile that caches whether its target is a directory, its modification
 * time and its length.
 */
public class CachedLinkFile extends LinkFile implements Cached{
    private final Boolean directory;
    private Long lastMod;
    private Long creationTime;
    private final Long length;
    private final Boolean exists;
    private boolean cacheing = true;
    
    public CachedLinkFile(File parent, String name, CachedFile target) {
        super(parent,name,target);
        directory = target.isDirectory();
        lastMod = target.lastModified();
        length = target.length();
        exists = true;
    }

    @Override
    public boolean isCacheing() {
        return cacheing;
    }

    @Override
    public void setCacheing(boolean cacheing) {
        this.cacheing = cacheing;
    }
    
    
    @Override
    public boolean isDirectory() {
        // Returns the snapshot taken at construction, whether or not caching is on.
        return directory;
    }
    
    @Override
    public long lastModified() {
        if (!cacheing) {
            return super.lastModified(); // NOSONAR
        }
        // The value stays the one copied at construction unless setLastModified succeeds.
        return lastMod;
    }
    
    @Override
    public boolean setLastModified(long time) {
        boolean ok = super.setLastModified(time); // NOSONAR
        if (ok) {
            lastMod = time;
        }
        return ok;
    }
    
    @Override
    public long length() {
        if (!cacheing) {
            return super.length(); // NOSONAR
        }
        return length;
    }
    
    @Override
    public boolean exists() {
        if (!cacheing) {
            return super.exists(); // NOSONAR
        }
        return exists;
    }
    
    @Override
    public File toFile() {
        // Returns a plain LinkFile for the same link and target, without any cached values.
        return new LinkFile(link.getParentFile(), link.getName(), target);
    }
    
    public long getCreationTime() {
        if (creationTime == null) {
            creationTime = Cached.getCreationTime(target);
        }
        return creationTime;
    }

}
