package se.dradedex.milenix;

/**
 * Thrown when trying to overwrite a file with options set to not allow it.
 */
public class OverwriteBlockedException extends Exception {
	/**
	 * Creates a new instance of <code>OverwriteBlockedException</code>
	 * with the specified detail message.
	 */
	public OverwriteBlockedException(String message) {
                super(message);
	}
}
