/*
 * Parses HTML colour text into colours and formats them back, checking where alpha goes.
 */
package se.dradedex.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * Skin settings store colours as "#rrggbb" or, with alpha first, "#aarrggbb".
 */
public class ColorsTest {

	@Test
	public void htmlColorsKeepAlphaFirst() {
		Color c = Colors.getHTMLColor("#b2002366");
		// From "#b2002366": alpha b2, red 00, green 23, blue 66.
		assertEquals(new Color(0x00, 0x23, 0x66, 0xb2), c);
		assertEquals("#b2002366", Colors.toHTMLColor(c));
		// A fully opaque colour (alpha ff) is written in the six-digit form.
		assertEquals("#ffeeee", Colors.toHTMLColor(Colors.getHTMLColor("#ffffeeee")));
		assertEquals("#002366b2", Colors.toRGBAHexColor(c));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badTextIsRejected() {
		// Five hex digits fit neither the six-digit nor the eight-digit form.
		Colors.getHTMLColor("#12345");
	}
}
