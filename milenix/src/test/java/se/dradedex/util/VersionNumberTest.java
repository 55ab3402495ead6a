/*
 * Compares version strings number by number.
 */
package se.dradedex.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A skin's required program version is checked with VersionNumber.
 */
public class VersionNumberTest {

	@Test
	public void digitRunsCompareByValueAndShortFormsArePadded() {
		// 9 is less than 10 as a number, though it sorts after "10" as text.
		assertTrue(new VersionNumber("1.9").compareTo(new VersionNumber("1.10")) < 0);
		// Missing parts count as zeros, so "2" equals "2.0.0".
		assertTrue(new VersionNumber("2").compareTo(new VersionNumber("2.0.0")) == 0);
		assertTrue(new VersionNumber("12.1").compareTo(new VersionNumber("9.4")) > 0);
	}
}
