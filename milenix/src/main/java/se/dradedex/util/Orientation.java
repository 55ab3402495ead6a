package se.dradedex.util;

/**
 * The turn of a stored image, by its EXIF orientation value: "left" is an image lying on its
 * left side, so it is shown turned a quarter clockwise. The order is that of turning the shown
 * image left (counter-clockwise): {@link #next()} turns left, {@link #previous()} turns right.
 */
public enum Orientation {
	normal(1), right(8), upsideDown(3), left(6);

	private final int value;

	Orientation(int value) {
		this.value = value;
	}

	/** The EXIF orientation value */
	public int getValue() {
		return value;
	}

	/** The EXIF orientation value, as {@link #getValue()} */
	public int getExifValue() {
		return value;
	}

	/**
	 * The orientation of an EXIF value, null for an unknown value (or a mirrored one).
	 */
	public static Orientation fromValue(int value) {
		for (Orientation o : values())
			if (o.value == value)
				return o;
		return null;
	}

	public Orientation next() {
		return values()[(ordinal() + 1) % 4];
	}

	public Orientation previous() {
		return values()[(ordinal() + 3) % 4];
	}
}
