package se.dradedex.util;

/**
 * Text buffer type of the templates' buffer field.
 */
public class CharBuffer {
}
