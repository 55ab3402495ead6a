package net.milenix.resty.web;

import java.io.IOException;

/**
 * An IOException that captures the response from the server also on error status codes.
 */
public class RestyException extends IOException {

	private AbstractResource errorResource;


	/**
	 * aResource holds the server's error content; it is returned by getErrorResource and printed
	 * by toString.
	 */
	public RestyException(String message, Throwable cause, AbstractResource aResource) {
		super(message, cause);
		errorResource = aResource;
	}


	/**
	 * Returns the resource we could get from the server, containing the error content. Could be of
	 * type TextResource, or other, depending on the resource created.
	 */
	public AbstractResource getErrorResource() {
		return errorResource;
	}


	public String toString() {
		// Assumes errorResource is not null; a null resource from the constructor makes this throw
		// NullPointerException.
		return super.toString() + "\nResponse from server:\n" + errorResource.toString();
	}
}
