package se.dradedex.milenix;

import java.util.Comparator;

import se.dradedex.io.FastFile;

/**
 * This class is a Comparator for comparing the ratings of two FastFiles.
 */
class RatingComparator implements Comparator {
	/**
	 * Raw Comparator: arguments that are not FastFiles throw ClassCastException.
	 */
	boolean reverseOrder;
	
	public RatingComparator(boolean reverseOrder) {		
		this.reverseOrder = reverseOrder;
	}
	
	/**
	 * Orders by rating, highest first unless reverseOrder is set.
	 * A missing rating counts as 0.
	 */
	public int compare(Object o1, Object o2) {
		FastFile f1 = (FastFile)o1;
		FastFile f2 = (FastFile)o2;
		AlbumObjectProperties props1 = f1.getProperties();
		AlbumObjectProperties props2 = f2.getProperties();
		Integer rating1 = (Integer)props1.get("rating");
		Integer rating2 = (Integer)props2.get("rating");
		if(rating1 == null)
			rating1 = 0;
		if(rating2 == null)
			rating2 = 0;
		int diff = rating1 - rating2;
		//Don't just return the difference so the the compare actually
		//returns -1, 0 and 1
		if(diff < 0)
			diff = -1;
		if(diff > 0)
			diff = 1;
		if(reverseOrder)
			diff = -diff;
		// Ratings 5 and 3 give diff 1, returned as -1, so 5 sorts first. With reverseOrder the two
		// negations give lowest first.
		return -diff; //Reverse order to get highest rating first
	}
}
