package se.dradedex.component;

/**
 * Former name of {@link RiverLayout}, the same layout manager.
 */
public class RiverLayout2 extends RiverLayout {

	public RiverLayout2() {
	}

	public RiverLayout2(final int hgap, final int vgap) {
		super(hgap, vgap);
	}
}
