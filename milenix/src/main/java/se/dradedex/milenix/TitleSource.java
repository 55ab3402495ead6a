package se.dradedex.milenix;

/**
 * The possible values for a source for image titles/headlines
 */
public enum TitleSource {
	IPTCObjectName("IPTC Object Name"),
	IPTCHeadline("IPTC Headline"),
	noIPTC("No IPTC")
	; 

	private String name;

	private TitleSource(String name) {
		this.name = name;
	}

	/**
	 * This returns the display label, not the constant name; use name() with valueOf.
	 */
	@Override
	public String toString() {
		return name;
	}
}
