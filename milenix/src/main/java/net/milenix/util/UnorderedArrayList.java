package net.milenix.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList for callers that do not rely on element order; it adds no behaviour of its own
 * here.
 */
public class UnorderedArrayList<T> extends ArrayList<T> {

	/**
	 * Constructs an empty list with the specified initial capacity.
	 *
	 * @param initialCapacity the initial capacity of the list
	 * @throws IllegalArgumentException if the specified initial capacity
	 *                                  is negative
	 */
	public UnorderedArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructs an empty list with an initial capacity of ten.
	 */
	public UnorderedArrayList() {
	}

	/**
	 * Constructs a list containing the elements of the specified
	 * collection, in the order they are returned by the collection's
	 * iterator.
	 *
	 * @param c the collection whose elements are to be placed into this list
	 * @throws NullPointerException if the specified collection is null
	 */
	public UnorderedArrayList(Collection<? extends T> c) {
		super(c);
	}
	
}
