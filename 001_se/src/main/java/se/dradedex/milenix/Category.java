package se.dradedex.milenix;

/**
 * Possible values of categories for files
 */
public enum Category { 
		folder, // a folder
		image, // an image file
		webPage, // a web page
		other }; // does not belong to the other categories!
