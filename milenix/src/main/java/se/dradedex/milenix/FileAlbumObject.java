/*
 * Album object backed by a plain file. createInstance chooses the class: a blank path gives a
 * VirtualFolder with no parent, a LinkFile that is not a RenamedFile goes to LinkFileAlbumObject,
 * a directory gives a FolderAlbumObject, and anything else gives this class, which has no name map
 * and no children.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;

/**
 * A File-based AlbumObject.
 */
public class FileAlbumObject extends AlbumObjectImpl {
    
    protected FileAlbumObject(File file, AlbumObject parent, AlbumObjectFactory factory) {
        super(file, parent, factory);
    }
    
    static AlbumObject createInstance(File file, AlbumObject parent, AlbumObjectFactory factory) {
        if (file.toString().isBlank()) {
            return new VirtualFolder(file, null, factory);
        } else if (file instanceof LinkFile && !(file instanceof RenamedFile)) {
            return LinkFileAlbumObject.createInstance(file, parent, factory);
        } else 
            return file.isDirectory() ? new FolderAlbumObject(file, parent, factory) : new FileAlbumObject(file, parent, factory);
    }

    @Override
    protected NameMap getNameMap() {
        // No name map ever by default.
        return null;
    }
    
    @Override
    public List<AlbumObject> getChildren() throws UncheckedIOException {
        // Children are ordered unless the factory is set to ignore ordering.
        return getChildren(!factory.isIgnoreOrdering());
    }

    @Override
    public List<AlbumObject> getChildren(boolean order) throws UncheckedIOException {
        // Returns null, not an empty list, so callers must check for null before using the result.
        return null;
    }

    @Override
    public void setChildren(List<AlbumObject> children) throws IOException {
        throw new UnsupportedOperationException("Not a folder");
    }
}
