/*
 * Day-of-month options for date patterns, each pairing a message key, shown through toString, with
 * a pattern; CUSTOM has a null pattern and NONE an empty one.
 */
package se.dradedex.milenix.structure;

import se.dradedex.milenix.Msg;

public enum DayOptions implements HasPattern {

    TWO_DIGIT_DAY("opt.2DigitDay", "dd"), ONE_OR_TWO_DIGIT_DAY("opt.1to2DigitDay", "d"), CUSTOM("opt.custom", null), NONE("opt.none", "");
    private String textKey;
    private String pattern;

    DayOptions(String textKey, String pattern) {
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
