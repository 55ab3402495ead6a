package se.dradedex.milenix;

/**
 * Possible values of categories for files
 */
public enum Category { 
		folder, // a folder
		image, // an image file
		video, // a video file
		audio, // an audio file
		webPage, // a web page
		webLocation, // a link to a web location (.webloc)
		view, // a virtual view folder
		other }; // does not belong to the other categories!
