/*
 * Unchecked license failure; each subclass supplies its own dialog through showDialog.
 */
package se.dradedex.milenix;

import javax.swing.JFrame;

public abstract class InvalidLicenseException extends RuntimeException {

	public InvalidLicenseException(String message) {
		super(message);
	}

	public abstract void showDialog(JFrame parent);
}
