package se.dradedex.milenix;

import java.awt.Dimension;
import java.util.Map;

/**
 * Implemented by filters that change the size of the image they process.
 */
public interface ModifiesSize {
	/**
	 * @param dim the size going into the filter
	 * @param vars the template variables of the image, or null
	 * @return the size coming out of the filter
	 */
	Dimension getModifiedSize(Dimension dim, Map vars);
}
