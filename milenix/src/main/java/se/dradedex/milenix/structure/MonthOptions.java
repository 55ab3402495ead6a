/*
 * Month choices for a folder naming pattern: toString gives the localized label through Msg and
 * getPattern the pattern text, which is null for CUSTOM and empty for NONE.
 */
package se.dradedex.milenix.structure;

import se.dradedex.milenix.Msg;

public enum MonthOptions implements HasPattern {

	LONG_MONTH("opt.longMonth", "MMMM"), 
	SHORT_MONTH("opt.shortMonth", "MMM"), 
	TWO_DIGIT_MONTH("opt.2DigitMonth", "MM"),
	ONE_OR_TWO_DIGIT_MONTH("opt.1to2DigitMonth", "M"),
	CUSTOM("opt.custom", null),
	NONE("opt.none", "");
	
	private String textKey;
	private String pattern;

	private MonthOptions(String textKey, String pattern) {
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
