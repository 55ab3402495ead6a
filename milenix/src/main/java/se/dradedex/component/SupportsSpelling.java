/*
 * Declares chainable on/off spelling methods that return the text component type.
 */
package se.dradedex.component;

import javax.swing.text.JTextComponent;

public interface SupportsSpelling<T extends JTextComponent> {
	
	boolean isSpelling();
	
	T setSpelling(boolean doCheck);
	
	T spelling();

}
