package se.dradedex.milenix;

import java.util.function.Predicate;

/**
 * A test on album objects. Implementations override either accept or test; each hands on to the
 * other.
 */
public interface AlbumObjectFilter extends Predicate<AlbumObject> {
	/**
	 * Passes the objects that show in an album: included and not hidden.
	 */
	AlbumObjectFilter VISIBLE_FILTER = new AlbumObjectFilter() {
		@Override
		public boolean test(AlbumObject ao) {
			return ao.isIncluded() && !ao.isHidden();
		}
	};

	default boolean accept(AlbumObject ao) {
		return test(ao);
	}

	@Override
	default boolean test(AlbumObject ao) {
		return accept(ao);
	}
}
