/*
 * Stand-in for the old com.sun JPEG codec (it left the JDK long ago): what the decoder learnt of
 * the encoded image.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {

	/**
	 * The encoded colour: 1 for grey, 3 for an RGB based (three channel) image, 4 for four
	 * channels; 0 when unknown.
	 */
	int getEncodedColorID();
}
