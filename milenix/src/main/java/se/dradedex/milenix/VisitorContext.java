package se.dradedex.milenix;

import java.util.HashSet;
import java.util.Set;

/**
 * State carried through a walk of the album tree, such as the search for a folder's
 * representing object: the objects visited so far, so that folder links cannot make it loop.
 */
public class VisitorContext {
	private final Set<AlbumObject> visited = new HashSet<AlbumObject>();

	/**
	 * @return true the first time an object is visited, false when it has been visited before
	 */
	public boolean visit(AlbumObject ao) {
		return visited.add(ao);
	}
}
