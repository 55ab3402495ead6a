package se.dradedex.milenix;

/**
 * Thrown when an album object may not be changed, such as deleting a folder that is not empty.
 */
public class PermissionException extends Exception {
	public PermissionException(String message) {
		super(message);
	}
}
