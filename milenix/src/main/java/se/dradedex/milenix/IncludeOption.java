/*
 * Enumerates three include settings: excluded, excluded files and hidden.
 */
package se.dradedex.milenix;

public enum IncludeOption {
	EXCLUDED,
	EXCLUDED_FILES,
	HIDDEN
}
