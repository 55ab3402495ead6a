/*
 * Flattens an album tree into one navigation sequence. Each folder is followed by its first image,
 * then a null gap if images were skipped, then its last image, with subfolders handled recursively
 * in child order. indexMap maps each file to its position, so the previous and next lookups step
 * along the list. A null gap stands for skipped images and ends any search for non-folder objects.
 * The path helpers turn those neighbours into relative paths.
 */
package se.dradedex.milenix;

import se.dradedex.util.IO;

public class FullTreeChainedObjects extends ChainedObjects {

    public FullTreeChainedObjects(AlbumObject root, AlbumBean engine) {
        super(engine);
        // list and indexMap come from ChainedObjects and are filled only here.
        buildLinks(root);
    }
    
    private void buildLinks(AlbumObject folder) {
        add(folder);
        AlbumObject first = null;
        AlbumObject last = null;
        int childCount = 0;
        for (AlbumObject ao : folder.getChildren()) {
            if (qualifies(ao)) {
                if (ao.isFolder()) {
                    // A subfolder ends the current run of images, so the run's last image is added
                    // before the subfolder's contents. Images a, b, c, d followed by folder F give
                    // a, null, d, F and so on, while just a, b gives a, b.
                    if (last != null) {
                        if (childCount > 2)
                            add(null);
                        add(last);
                        last = null;
                    }
                    buildLinks(ao);
                    // The images after the subfolder start a new run, with a new first image.
                    childCount = 0;
                    first = null;
                } else {
                    childCount++;
                    if (first == null) {
                        // First image, add now
                        first = ao;
                        add(ao);
                    } else {
                        // Remember as the last image so far; added once the run ends
                        last = ao;
                    }
                }
            }
        }
        if (last != null) {
            if (childCount > 2)
                add(null);
            add(last);
        }
    }
    
    private void add(AlbumObject ao) {
        list.add(ao);
        // Null gaps are kept in the list but never indexed.
        if (ao != null)
            indexMap.put(ao.getFile(), list.size() - 1);
    }
    
    private int indexOf(AlbumObject ao) {
        Integer index = indexMap.get(ao.getFile());
        if (index != null)
            return index.intValue();
        // Returns -1 for objects not in the sequence, such as skipped middle images, so the
        // lookups below return null for them.
        return -1;
    }
    
    public AlbumObject getPrevious(AlbumObject ao) {
        int index = indexOf(ao);
        // These plain neighbour lookups may return a null gap.
        if (index != -1) {
            index--;
            if (index >= 0)
                return list.get(index);
        }
        return null;
    }

    public AlbumObject getNext(AlbumObject ao) {
        int index = indexOf(ao);
        if (index != -1) {
            index++;
            if (index < list.size())
                return list.get(index);
        }
        return null;
    }
    
    @Override
    public AlbumObject getPrevious(AlbumObject ao, boolean folder) {
        int index = indexOf(ao);
        if (index != -1) {
            --index;
            while (index >= 0) {
                AlbumObject closest = list.get(index);
                // When searching for a non-folder, a gap stops the search and returns null instead
                // of jumping past skipped images. When searching for a folder, gaps and images are
                // passed over.
                if (!folder && closest == null)
                    return null;
                if (closest != null && closest.isFolder() == folder)
                    return closest;
                --index;
            }
        }
        return null;
    }

    @Override
    public AlbumObject getNext(AlbumObject ao, boolean folder) {
        int index = indexOf(ao);
        if (index != -1) {
            AlbumObject closest;
            for (;;) {
                ++index;
                if (index >= list.size())
                    return null;
                closest = list.get(index);
                if (!folder && closest == null)
                    return null;
                if (closest != null && closest.isFolder() == folder) {
                    return closest;
                }
            }
        }
        return null;
    }
    
    @Override
    public String getPreviousPath(AlbumObject ao, boolean folder) {
        return relativePath(getPrevious(ao, folder), ao);
    }

    @Override
    public String getNextPath(AlbumObject ao, boolean folder) {
        return relativePath(getNext(ao, folder), ao);
    }
    
    public String getPreviousPart(AlbumObject ao) {
        AlbumObject prev = getPrevious(ao, false); // Always a non-folder
        if (prev == null)
            return null;
        // Both ends are reduced to folders, so the result is the relative path between the two
        // folders as IO.relativePath computes it.
        if (!prev.isFolder())
            prev = prev.getParent();
        if (!ao.isFolder())
            ao = ao.getParent();
        String rel = IO.relativePath("/" + prev.getPathFromRoot(), "/" + ao.getPathFromRoot());
        // An empty path means both are in the same folder. Any other path gets a trailing slash.
        return rel.length() == 0 ? "" : rel + "/";
    }

    public String getNextPart(AlbumObject ao) {
        AlbumObject next = getNext(ao, false); // Always a non-folder
        if (next == null)
            return null;
        if (!next.isFolder())
            next = next.getParent();
        if (!ao.isFolder())
            ao = ao.getParent();
        String rel = IO.relativePath("/" + next.getPathFromRoot(), "/" + ao.getPathFromRoot());
        return rel.length() == 0 ? "" : rel + "/";
    }
}
