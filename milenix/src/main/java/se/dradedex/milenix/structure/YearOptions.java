/*
 * Year choices for a folder naming pattern: toString gives the label from Msg and getPattern the
 * pattern, which is null for CUSTOM and empty for NONE.
 */
package se.dradedex.milenix.structure;

import se.dradedex.milenix.Msg;

public enum YearOptions implements HasPattern {

	FOUR_DIGIT_YEAR("opt.4DigitYear", "yyyy"), 
	TWO_DIGIT_YEAR("opt.2DigitYear", "yy"),
	CUSTOM("opt.custom", null),
	NONE("opt.none", "");
	
	private String textKey;
	private String pattern;

	private YearOptions(String textKey, String pattern) {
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
