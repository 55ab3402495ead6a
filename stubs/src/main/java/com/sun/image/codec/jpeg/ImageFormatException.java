/*
 * Stand-in for the old com.sun JPEG codec (it left the JDK long ago): the error of a JPEG that
 * cannot be used.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

	public ImageFormatException(String message) {
		super(message);
	}
}
