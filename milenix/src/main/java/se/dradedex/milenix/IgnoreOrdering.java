/*
 * Switches an album object's factory into ignore-ordering mode for the length of a
 * try-with-resources block, and close puts back the flag it had before; a null object makes both
 * steps do nothing.
 */
package se.dradedex.milenix;

import java.io.Closeable;

public class IgnoreOrdering implements Closeable {
	private AlbumObjectFactory factory;
	private boolean previousIgnoreOrdering;


	public IgnoreOrdering(AlbumObject ao) {
		if (ao != null) {
			factory = ao.getFactory();
			previousIgnoreOrdering = factory.isIgnoreOrdering();
			factory.setIgnoreOrdering(true);
		}
	}

	@Override
	public void close() {
		if (factory != null)
			factory.setIgnoreOrdering(previousIgnoreOrdering);
	}
}
