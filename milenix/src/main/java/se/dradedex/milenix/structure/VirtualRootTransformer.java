/*
 * Puts the tree's top-level children directly under the new root, without recursion or filtering.
 */
package se.dradedex.milenix.structure;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.VirtualFolder;

public class VirtualRootTransformer implements Transformer {

	@Override
	public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
		for (AlbumObject ao : tree.getChildren()) {
			newRoot.add(ao);
		}

		return newRoot;
	}

	@Override
	public VirtualRootTransformer copy() {
		return new VirtualRootTransformer();
	}
}
