package se.dradedex.milenix;

/**
 * An exception parsing or manipulating a widget
 */
public class WidgetException extends Exception {

	public WidgetException(String message) {
		super(message);
	}

	public WidgetException() {
		super();
	}
}
