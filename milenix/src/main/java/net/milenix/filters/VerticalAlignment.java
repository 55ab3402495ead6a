/*
 * Vertical placement choices that TextFilter's paint uses to position the text box.
 */
package net.milenix.filters;

public enum VerticalAlignment {
	top, center, bottom;
}
