package se.dradedex.component.search;

import java.awt.event.InputEvent;

/**
 * Targets sort by display text ignoring case.
 */
public interface Target<T> extends Comparable<T>
{

    /**
     * Joins levels of a displayed path, such as a title and its parent section.
     */
    public final static String SEPARATOR = " - ";

    /**
     * String representation of the target used for display.
     *
     * @return a string representation
     */
    @Override
    public String toString();

    /**
     * String representation of the target used to filter.
     *
     * @return a string representation
     */
    public String getPath();

    /**
     * Open the target, i.e open a folder in the tree for albums, or the page,
     * dialog or action for the UI.
     *
     * @param event The event triggering the open, used for its modifier keys.
     */
    public void open(InputEvent event);

    @Override
    public default int compareTo(T o)
    {
        return toString().compareToIgnoreCase(o.toString());
    }
}
