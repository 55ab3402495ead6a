/*
 * Collects the files of an album tree that were added on or after a threshold time into a flat
 * list under a new root, sorted by added date. The threshold comes from getThresholdDate and
 * depends on type. It is a number of days back from now, the root's recorded last published date,
 * or a fixed date.
 */
package se.dradedex.milenix.structure;

import java.util.Date;
import java.util.Objects;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.VirtualFolder;

public class RecentlyAddedTransformer implements Transformer<RecentlyAddedTransformer> {

	public static enum ThresholdType {
		SINCE_N_DAYS, SINCE_LAST_PUBLISHED, SINCE_DATE;

		@Override
		public String toString() {
			return Msg.get("ThresholdType." + name());
		}
	}

	private ThresholdType type = ThresholdType.SINCE_N_DAYS;
	private int days = 30;
	/**
	 * Epoch milliseconds, used only with SINCE_DATE.
	 */
	private long date;

	@Override
	public RecentlyAddedTransformer copy() {
		RecentlyAddedTransformer copy = new RecentlyAddedTransformer();
		copy.type = type;
		copy.days = days;
		copy.date = date;
		
		return copy;
	}

	public ThresholdType getType() {
		return type;
	}

	public void setType(ThresholdType type) {
		this.type = type;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
	
	public long getThresholdDate(AlbumObject root) {
		switch (type) {
			case SINCE_N_DAYS:
				// One day is 86,400,000 ms, so days 30 subtracts 2,592,000,000 ms from the current
				// time; the long operand makes the product long.
				return new Date().getTime() - days * (long)(1000 * 3600 * 24);

			case SINCE_LAST_PUBLISHED:
				// With no root or no stored value the threshold is 0, so files with any
				// non-negative added time pass.
				return root != null 
						? root.getProperties().get("lastPublishedDate", Long.valueOf(0L)).longValue() 
						: 0;

			case SINCE_DATE:
				return date;
		}

		return 0;
	}

	@Override
	public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
		long thresholdDate = getThresholdDate(tree.getRoot());

		// Passing true asks Support for ordered traversal; the result is sorted by added date
		// afterwards anyway.
		Support.toStream(tree, true)
				.filter(ao -> ao.getWhenAdded() >= thresholdDate)
				.sorted(AlbumObject.Ordering.addedDate.getComparator(true))
				.forEach(ao -> newRoot.addFileOf(ao));
		
		return newRoot;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 89 * hash + Objects.hashCode(this.type);
		hash = 89 * hash + this.days;
		hash = 89 * hash + (int) (this.date ^ (this.date >>> 32));
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RecentlyAddedTransformer other = (RecentlyAddedTransformer) obj;
		if (this.days != other.days) {
			return false;
		}
		if (this.date != other.date) {
			return false;
		}
		return this.type == other.type;
	}


}
