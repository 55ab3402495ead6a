package se.dradedex.util;

/**
 * Multilingual GUI component, notified when the language has been updated.
 */
public interface Multilingual {
    /**
     * Called after the language changes, so implementers can refresh their visible text.
     */
    public void languageUpdated();
}
