/*
 * Lets a filter's horizontal and vertical placement be read and set uniformly.
 */
package net.milenix.filters;

public interface Aligneable {

    public void setAlign(Alignment align);

    public Alignment getAlign();

    public void setValign(VerticalAlignment valign);

    public VerticalAlignment getValign();
}
