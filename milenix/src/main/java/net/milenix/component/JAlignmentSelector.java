/*
 * A selector that keeps its own horizontal and vertical alignment fields and acts as its own
 * Aligneable model. It persists the pair as a "VERTICAL-HORIZONTAL" string of enum names. Each
 * setter fires an "alignment" property change and repaints.
 */
package net.milenix.component;

import net.milenix.filters.Aligneable;
import net.milenix.filters.Alignment;
import net.milenix.filters.VerticalAlignment;

import se.dradedex.util.PersistentChoice;

/**
 * A version of an alignment selector that does not use an AlignmentModel
 */
public class JAlignmentSelector extends net.milenix.filters.ui.JAlignmentSelector implements Aligneable, PersistentChoice {

    private Alignment align = Alignment.center;
    private VerticalAlignment valign = VerticalAlignment.center;

    public JAlignmentSelector() {
        super(null);
        // Points the inherited model field at this object, whose fields hold the alignment.
        model = this;
    }
    
    public JAlignmentSelector(String choice) {
        this();
        setChoice(choice);
    }

    public JAlignmentSelector(VerticalAlignment vAlign, Alignment align) {
        this();
        setValign(vAlign);
        setAlign(align);
    }

    @Override
    public String getChoice() {
        // With both alignments at their defaults, this gives "center-center".
        return getValign().name() + "-" + getAlign().name();
    }

    @Override
    public Alignment getAlign() {
        return align;
    }

    @Override
    public VerticalAlignment getValign() {
        return valign;
    }

    @Override
    public void setAlign(Alignment newAlign) {
        Alignment old = align;
        align = newAlign;
        // firePropertyChange skips the event when the old and new values are equal and non-null.
        firePropertyChange("alignment", old, newAlign);
        repaint();
    }

    @Override
    public void setValign(VerticalAlignment newValign) {
        VerticalAlignment old = valign;
        valign = newValign;
        firePropertyChange("alignment", old, newValign);
        repaint();
    }

    @Override
    public void setChoice(String choice) {
        // Enum constant names cannot contain '-', so a valid choice always splits into exactly two
        // tokens.
        String tokens[] = choice.split("-");
        if(tokens.length != 2) {
            throw new IllegalArgumentException("Value for not in format VerticalAlignment-Alignmnent");
        }
        // The vertical value is set before the horizontal one, so a choice fires up to two
        // "alignment" events; an unknown name makes valueOf throw IllegalArgumentException.
        setValign(VerticalAlignment.valueOf(tokens[0]));
        setAlign(Alignment.valueOf(tokens[1]));
    }
}
