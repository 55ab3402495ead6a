/*
 * Contract for components whose choice is saved and restored as a string.
 */
package se.dradedex.util;

public interface PersistentChoice {
    public String getChoice();

    public void setChoice(String choice);
}
