/*
 * Contract for rebuilding an album tree under a new virtual root, plus a shared recursive folder
 * sort.
 */
package se.dradedex.milenix.structure;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

public interface Transformer<T extends Transformer> extends Serializable {
	default AlbumObject transform(AlbumObject tree) {
		return transform(tree, new VirtualFolder(tree.getFile(), null, tree.getFactory()));
	}

	AlbumObject transform(AlbumObject tree, VirtualFolder newRoot);

	T copy();

	default void sortFolders(List<AlbumObject> children) {
		// Lists without folders keep their order; otherwise every entry, files too, is sorted by
		// name ignoring case.
		if (children.stream().filter(ao1 -> ao1.isFolder()).findAny().isEmpty()) {
			return;
		}
		Collections.sort(children, (ao1, ao2) -> ao1.getName().compareToIgnoreCase(ao2.getName()));
		for(AlbumObject ao : children) {
			if (ao.isFolder()) {
				sortFolders(ao.getChildren());
			}
		}
	}
}
