/*
 * Finds the previous or next item of the same kind, folder or not, in an album tree, among objects
 * that pass qualifies(). The search first scans the current object's siblings outward from its
 * position. When they run out, it moves to the parent's nearest qualifying folder sibling and
 * continues from that folder's far end, recursing across further folder siblings of the parent.
 * The path variants hand the found object, or null, to relativePath.
 */
package se.dradedex.milenix;

import java.util.List;

public class SiblingChainedObjects extends ChainedObjects {

    public SiblingChainedObjects(AlbumObject root, AlbumBean engine) {
        super(engine);
    }

    /**
     * Compares by identity, and returns -1 when there is no parent or the object is not among the
     * parent's children.
     */
    private int indexOf(AlbumObject current) {
        int i = 0;
        if (current.getParent() != null) {
            for (AlbumObject ao : current.getParent().getChildren()) {
                if (ao == current) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    private AlbumObject getPrevious(AlbumObject parent, int index, boolean folder) {
        List<AlbumObject> children = parent.getChildren();
        // Starting from index - 1 excludes the current item: from index 3 it checks children 2, 1
        // and 0.
        for (index = index - 1; index >= 0; index--) {
            AlbumObject ao = children.get(index);
            if (qualifies(ao) && ao.isFolder() == folder) {
                return ao;
            }
        }
        AlbumObject sibling;
        if (parent.getParent() != null) {
            List<AlbumObject> siblings = parent.getParent().getChildren();
            // The recursion looks only at the direct children of each earlier folder sibling. If
            // none match, it continues with that folder's own earlier siblings, so the walk stays
            // among the parent's siblings and never rises above the grandparent or goes into
            // deeper subfolders.
            for (index = indexOf(parent) - 1; index >= 0; index--) {
                sibling = siblings.get(index);
                if (qualifies(sibling) && sibling.isFolder()) {
                    // Passing the child count makes the recursive loop start at the last child.
                    return getPrevious(sibling, sibling.getChildren().size(), folder);
                }
            }
        }
        return null;
    }

    @Override
    public AlbumObject getPrevious(AlbumObject current, boolean folder) {
        // The root has no siblings, so there is nothing before it.
        if (current.getParent() == null) {
            return null;
        }
        return getPrevious(current.getParent(), indexOf(current), folder);
    }

    private AlbumObject getNext(AlbumObject parent, int index, boolean folder) {
        List<AlbumObject> children = parent.getChildren();
        for (index = index + 1; index < children.size(); index++) {
            AlbumObject ao = children.get(index);
            if (qualifies(ao) && ao.isFolder() == folder) {
                return ao;
            }
        }
        AlbumObject sibling;
        if (parent.getParent() != null) {
            List<AlbumObject> siblings = parent.getParent().getChildren();
            for (index = indexOf(parent) + 1; index < siblings.size(); index++) {
                sibling = siblings.get(index);
                if (qualifies(sibling) && sibling.isFolder()) {
                    // Passing -1 makes the recursive loop start at the first child.
                    return getNext(sibling, -1, folder);
                }
            }
        }
        return null;
    }

    @Override
    public AlbumObject getNext(AlbumObject current, boolean folder) {
        // The root has no siblings, so there is nothing after it.
        if (current.getParent() == null) {
            return null;
        }
        return getNext(current.getParent(), indexOf(current), folder);
    }

    @Override
    public String getPreviousPath(AlbumObject ao, boolean folder) {
        return relativePath(getPrevious(ao, folder), ao);
    }

    @Override
    public String getNextPath(AlbumObject ao, boolean folder) {
        return relativePath(getNext(ao, folder), ao);
    }

}
