package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

/**
 * Puts all files of the album tree side by side in the root, without any folders.
 */
public class FlattenTransformer implements Transformer<FlattenTransformer> {

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        Support.toStream(tree, true)
                .forEach(ao -> newRoot.addFileOf(ao));
        return newRoot;
    }

    @Override
    public int hashCode() {
        // No settings, so all instances are equal.
        return FlattenTransformer.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public FlattenTransformer copy() {
        return new FlattenTransformer();
    }
}
