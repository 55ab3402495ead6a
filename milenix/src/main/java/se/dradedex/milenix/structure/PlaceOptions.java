/*
 * Place choices for a folder naming pattern: PLACE uses the token ppp, CUSTOM has a null pattern
 * and NONE an empty one, and toString gives the label from Msg.
 */
package se.dradedex.milenix.structure;

import se.dradedex.milenix.Msg;

public enum PlaceOptions implements HasPattern {

	PLACE("opt.place", "ppp"),
	CUSTOM("opt.custom", null),
	NONE("opt.none", "");
	
	private final String textKey;
	private final String pattern;

	private PlaceOptions(String textKey, String pattern) {
		this.textKey = textKey;
		this.pattern = pattern;
	}

	@Override
	public String toString() {
		return Msg.get(textKey);
	}

	@Override
	public String getPattern() {
		return pattern;
	}
}
