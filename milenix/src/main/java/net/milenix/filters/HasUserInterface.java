/*
 * Supplies the Swing component used to edit an object's settings.
 */
package net.milenix.filters;

import javax.swing.JComponent;

public interface HasUserInterface {

    public JComponent userInterface();

}
