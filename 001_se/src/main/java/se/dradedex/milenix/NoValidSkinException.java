package se.dradedex.milenix;

/**
 * Thrown when a skin archive holds no valid skin folder.
 */
public class NoValidSkinException extends Exception {

	public NoValidSkinException() {
	}
}
