package net.milenix.slideshow;

/**
 * A slideshow made by {@link SlideShowFactory}; it runs until the user closes it.
 */
public interface SlideShow {

	/**
	 * Shows the slideshow, starting at its start object.
	 */
	void start();
}
