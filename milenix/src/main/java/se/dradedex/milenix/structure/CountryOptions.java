package se.dradedex.milenix.structure;

import se.dradedex.milenix.Msg;

/**
 * Options shown in a group combo box. A null pattern (CUSTOM) means the user types the pattern; an
 * empty pattern (NONE) means no group.
 */
public enum CountryOptions implements HasPattern {
    LONG_COUNTRY("opt.longCountry", "ccc"),
    SHORT_COUNTRY("opt.shortCountry", "cc"),
    CUSTOM("opt.custom", null),
    NONE("opt.none", "");

    private final String textKey;
    private final String pattern;

    /**
     * @param textKey the key that is used to retrieve the description to display in
     *                the list component
     * @param pattern the pattern that is used in the Transformer, and also used
     *                for comparison when a pattern is displayed
     */
    CountryOptions(String textKey, String pattern) {
        this.textKey = textKey;
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        // The display text is looked up on every call.
        return Msg.get(textKey);
    }

    @Override
    public String getPattern() {
        return pattern;
    }
}
