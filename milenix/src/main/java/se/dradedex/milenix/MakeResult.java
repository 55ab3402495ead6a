package se.dradedex.milenix;

/**
 * What a make of the album left behind.
 */
public class MakeResult {
	private final boolean dirty;

	public MakeResult(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * The make appended images although the image settings had changed, so a full make is still
	 * due.
	 */
	public boolean isDirty() {
		return dirty;
	}
}
