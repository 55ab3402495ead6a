/*
 * Pairs a displayed object with a value for select lists, so equality and hashing use only the
 * value, while text and ordering use the displayed object.
 */
package se.dradedex.util;

import java.io.Serializable;

/**
 * Object for use in select lists.
 */
public class Item implements Serializable, Comparable {
	public Object item, value;
	
	public Item (Object item) {
		this.item = item;
		this.value = item;
	}
	
	public Item (Object value, Object item) {
		this.value = value;
		this.item = item;
	}
	
	public String toString () {
		return item.toString();
	}
	
	public int hashCode () {
		return value.hashCode();
	}
	
	public boolean equals (Object o) {
		if (o instanceof Item) {
			return value.equals(((Item) o).value);
		} else {
			return value.equals(o);
		}
	}

	/**
	 * The displayed object must be Comparable; against any non-Item this returns -1.
	 */
	public int compareTo (Object o) {
		if (o instanceof Item) {
			Comparable me = (Comparable) item;
			return me.compareTo(((Item) o).item);
		} else {
			return -1;
		}
	}
}
