/*
 * Common interface for option types that supply a pattern string through getPattern.
 */
package se.dradedex.milenix.structure;

public interface HasPattern {
    public String getPattern();
}
