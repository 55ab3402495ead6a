package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * Unifies chaining behavior for slides and folders.
 */
public abstract class ChainedObjects {
    protected ArrayList<AlbumObject> list;
    protected Map<File,Integer> indexMap;
    protected final AlbumBean engine;

    protected enum ObjectType { BASE, PAGE, IMAGE }

    public ChainedObjects(AlbumBean engine) {
        list = new ArrayList<AlbumObject>();
        indexMap = new HashMap<File,Integer>();
        this.engine = engine;
    }

    /**
     * Ignores chaining if specified last object.
     */
    public abstract AlbumObject getPrevious(AlbumObject ao, boolean folder);

    /**
     * Ignores chaining if specified last object.
     */
    public abstract AlbumObject getNext(AlbumObject ao, boolean folder);

    /**
     * Looks through album for the specified object and returns the
     * relative path to its previous neighboor.
     * @param ao Object to look for
     * @param folder True to look for a folder, false for an object that is not a folder
     */
    public abstract String getPreviousPath(AlbumObject ao, boolean folder);

    /**
     * Looks through album for the specified object and returns the
     * relative path to its next neighboor.
     * @param ao Object to look for
     * @param folder True to look for a folder, false for an object that is not a folder
     */
    public abstract String getNextPath(AlbumObject ao, boolean folder);

    /**
     * Only included, visible objects that are not web pages or web locations take part in
     * previous/next chaining.
     */
    protected static boolean qualifies(AlbumObject ao) {
        Category cat = ao.getCategory();
        return ao.isIncluded()
                && !ao.isHidden()
                && (cat != Category.webPage)
                && (cat != Category.webLocation);
    }

    /**
     * Gets the relative path from the specified reference file to
     * the index page of the destination file (if it is a folder), or to
     * the browser page if it is an image.
     * @param ao Destination file
     * @param rel Refer to this file
     */
    protected String relativePath(AlbumObject ao, AlbumObject rel) {
        return relativePath(ao, rel, ObjectType.PAGE);
    }

    /**
     * Returns null for a null ao. BASE gives the raw path to the folder, or to the parent folder
     * for a non-folder. Folders link to their index page. Other objects link into the parent's
     * slide directory, to the slide page for PAGE or the target image for IMAGE.
     */
    protected String relativePath(AlbumObject ao, AlbumObject rel, ObjectType type) {
        if (ao == null)
            return null;
        AlbumObject dst = ao;
        if (!ao.isFolder())
            dst = ao.getParent();
        String path = IO.relativePath(dst.getPathFromRoot(), rel.getPathFromRoot());
        if (type == ObjectType.BASE)
            return path;
        if (ao.isFolder()) {
            // Link to previous/next folder
            path = IO.combinePaths(path, engine.getPageNamer().getIndexName(dst.getFile(), 0));
        } else {
            path = IO.combinePaths(path, engine.getSlideDirectory());
            // Link to previous/next image
            switch (type) {
                case PAGE: path = IO.combinePaths(path, engine.getPageNamer().getSlideName(ao.getFile())); break;
                case IMAGE: path = IO.combinePaths(path, engine.getTargetName(ao.getFile().getName())); break;
            }
        }
        // Only PAGE and IMAGE results are URL-encoded; BASE returns before this.
        return IO.urlEncode(path);
    }
}
