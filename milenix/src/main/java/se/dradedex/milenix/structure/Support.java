/*
 * Shared helpers that flatten a list or a folder's children into a stream of files for the
 * transformers.
 */
package se.dradedex.milenix.structure;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.TreeCollection;

class Support {
	
	public static Stream<AlbumObject> toStream(List<AlbumObject> objects) {
		return toStream(objects, true);
	}

	public static Stream<AlbumObject> toStream(AlbumObject object) {
		return toStream(object.getChildren(), true);
	}

	public static Stream<AlbumObject> toStream(List<AlbumObject> objects, boolean ordered) {
		// Hidden objects are included only when the engine of the first object allows them in
		// views; an empty list never includes them.
		EnumSet incOpts = EnumSet.noneOf(IncludeOption.class);
		if(objects.size() > 0 && objects.get(0).getEngine().isIncludeHiddenObjectsInViews()) {
			incOpts = EnumSet.of(IncludeOption.HIDDEN);
		}
		// Views and internal links are dropped during traversal, and folders and web pages are
		// dropped from the final stream, leaving only files.
		return new TreeCollection(objects, incOpts)
				.ordered(ordered)
				.filter(ao -> !ao.isView() && !ao.isInternalLink())
				.stream()
				.filter(ao -> !ao.isFolder() && ao.getCategory() != Category.webPage);
	}

	public static Stream<AlbumObject> toStream(AlbumObject object, boolean ordered) {
		return toStream(object.getChildren(), ordered);
	}

}
