/*
 * Converts keyword text to an ordered set of keywords and formats a set back as text.
 */
package se.dradedex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

/**
 * Keyword lists are edited as text and kept as sets.
 */
public class StringUtilTest {

	@Test
	public void keywordListSplitsOnCommaSemicolonAndTab() {
		// Traced: spaces are trimmed, the empty item between ",," is dropped, and the second John
		// is a duplicate.
		assertEquals(new LinkedHashSet<>(Arrays.asList("John", "Sally", "beach")),
				StringUtil.stringToSet(" John;Sally,, beach\tJohn"));
		assertEquals("John, beach", StringUtil.setToString(new LinkedHashSet<>(Arrays.asList("John", "beach"))));
	}
}
