package se.dradedex.milenix;

import java.util.function.Predicate;

public abstract class AbstractAlbumObjectFilter implements AlbumObjectFilter {
protected Predicate<AlbumObject> next;

	/** Constructor to be used for chaining several filters */
	public AbstractAlbumObjectFilter(Predicate<AlbumObject> next) {
		this.next = next;
	}
	
	/** Constructor only for root filter (no chaining) */
	public AbstractAlbumObjectFilter() {
		this.next = null;
	}
	
	public Predicate<AlbumObject> getNext() {
		return next;
	}
	
	public void setNext(Predicate<AlbumObject> next) {
		this.next = next;
	}

	@Override
	public boolean test(AlbumObject ao) {
		boolean res = doTest(ao);
		// Filters combine as AND, and next is only consulted when this filter passes.
		return res && next!=null ? next.test(ao) : res;
	}
	
	protected abstract boolean doTest(AlbumObject ao);

}
