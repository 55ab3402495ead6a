package se.dradedex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Template variables ($name) and icon colours are replaced with Replacer.
 */
public class ReplacerTest {

	@Test
	public void longestMatchWinsAndReplacedTextIsNotScannedAgain() {
		Replacer r = new Replacer();
		r.add("$thumb", "T");
		r.add("$thumbWidth", "120");
		r.add("#333", "#DDD");
		r.add("#DDD", "#333");
		assertEquals("120 T #DDD #333", r.replace("$thumbWidth $thumb #333 #DDD"));
	}
}
