/*
 * Unchecked wrapper Work throws when one item fails, keeping that item.
 */
package net.milenix.util;

public class WorkException extends RuntimeException {
	private Object item;

	public WorkException(String message, Object item, Throwable cause) {
		super(message, cause);
		this.item = item;
	}
	
	public Object getItem() {
		return item;
	}

}
