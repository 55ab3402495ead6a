package se.dradedex.milenix;

import java.util.zip.ZipException;

/**
 * Thrown when a skin archive holds no valid skin folder, like when it has files at its top level.
 */
public class NoValidSkinException extends ZipException {

	public NoValidSkinException() {
	}
}
