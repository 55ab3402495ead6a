/*
 * Lists video output resolutions, each with a message key for its display text and a height, with
 * -1 where none is fixed. The mileNix entry reads width and height from the engine's image size at
 * call time; all other entries report width 10000.
 */
package se.dradedex.milenix;

/**
 * A height of -1 means no fixed height. mileNix takes the engine's image size when called.
 */
public enum VideoResolution {
	original("vr.original", -1),
	p1080("vr.1080", 1080),
	p720("vr.720", 720),
	p480("vr.480", 480),
	p360("vr.360", 360),
	p240("vr.240", 240),
	mileNix("vr.mileNix", -1),
	noProcessing("edit.doNotReEncode", -1);
	
	private String nameKey;
	private int height;
	
	VideoResolution(String nameKey, int height) {
		this.nameKey = nameKey;
		this.height = height;
	}
	
	public String toString() {
		return Msg.get(nameKey);
	}
	
	public int getWidth() {
		if (this == mileNix)
			return MileNixContext.getInstance().getEngine().imageDim.width;
		return 10000;
	}
	
	public int getHeight() {
		if (this == mileNix)
			return MileNixContext.getInstance().getEngine().imageDim.height;
		return height;
	}
}
