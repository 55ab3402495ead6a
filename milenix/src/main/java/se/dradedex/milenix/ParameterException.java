package se.dradedex.milenix;

/**
 * Thrown when a setting given to the engine or the upload bean is not acceptable.
 */
public class ParameterException extends Exception {

	public ParameterException(String message) {
		super(message);
	}
}
