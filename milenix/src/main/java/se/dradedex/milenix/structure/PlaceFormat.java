/*
 * Turns a place into text by substituting its fields for the tokens cc, ccc, rrr and ppp in a
 * pattern.
 */
package se.dradedex.milenix.structure;

import java.util.Locale;

import se.dradedex.milenix.PlaceService;
import se.dradedex.util.Replacer;

class PlaceFormat {
	private String pattern;

	public PlaceFormat(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * ccc 			Full Country   
	 * cc 			ISO-2 Country
	 * rrr 			Full Region
	 * ppp 			Place
	 */
	public String format(PlaceService.Place place) {
		Replacer r = new Replacer();
		r.add("cc", place.iso2Country);
		// Locale's display name gives the country's name in the JVM default language.
		Locale l = new Locale("", place.iso2Country);
		r.add("ccc", l.getDisplayCountry());
		r.add("rrr", place.region);
		r.add("ppp", place.name);

		return r.replace(pattern);
	}
}
