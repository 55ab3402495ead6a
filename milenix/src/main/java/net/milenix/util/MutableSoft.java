/*
 * Holds a replaceable soft reference; get returns null once the collector clears it.
 */
package net.milenix.util;

import java.lang.ref.SoftReference;

public class MutableSoft<T> {
	private SoftReference<T> ref;
	
	public MutableSoft(T obj) {
		ref = new SoftReference<T>(obj);
	}
	
	public T get() {
		return ref.get();
	}
	
	public void set(T obj) {
		ref = new SoftReference<T>(obj);
	}
}
