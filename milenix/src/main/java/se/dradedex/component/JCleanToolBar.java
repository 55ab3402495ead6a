package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * A non-floatable toolbar with toolbar buttons, text not shown per default.
 */
public class JCleanToolBar extends JToolBar {
    
    public JCleanToolBar() {
        init();
    }
    
    /**
     * Creates a toolbar with buttons created from a list of Actions.
     * @param actions 
     */
    public JCleanToolBar(Action... actions) {
        init();
        for (Action a: actions) {
            add(a);
        }
    }
    
    private void init() {
        setFloatable(false);
    }
    
    @Override
    public JButton add(Action a) {
        // Every action added goes through JToolBarButton with its label hidden. The cast relies on
        // super.add returning the same component.
        return (JButton) super.add(new JToolBarButton(a, false));
    }
    
    /**
     * Creates a new button from the action.
     * @param a
     * @param showLabel whether to show the text label
     */
    public JButton add(Action a, boolean showLabel) {
        return (JButton) super.add(new JToolBarButton(a, showLabel));
    }
    
    /**
     * Adds a component to the left side of a segment. Will be visually merged
     * with new components added to its right side (see addMiddle or addLast).
     * @param comp 
     */
    public void addFirst(JComponent comp) {
        // Segment position is a client property read by the look and feel. Components merge
        // visually only when first, middle and last are added in sequence.
        comp.putClientProperty("JButton.segmentPosition", "first");
        super.add(comp);
    }
    
    /**
     * Adds a component in the middle of a segment. 
     * Will be visually merged with other components in the segment.
     * @param comp 
     */
    public void addMiddle(JComponent comp) {
        comp.putClientProperty("JButton.segmentPosition", "middle");
        super.add(comp);
    }

    /**
     * Adds a component to the right side of a segment ("rightmost"). 
     * Will be visually merged with components to its left (see addFirst or addMiddle).
     * @param comp 
     */
    public void addLast(JComponent comp) {
        comp.putClientProperty("JButton.segmentPosition", "last");
        super.add(comp);
    }
    
    /**
     * Adds the actions as a segmented group; a single action gets a standard button.
     * @param actions 
     */
    public void addGroup(Action... actions) {
        // Zero actions adds nothing. One action gets a plain button, since a segment needs at
        // least a first and a last button.
        if (actions.length == 0) {
            return;
        } else if (actions.length == 1) {
            add(actions[0]);
        } else {
            addFirst(new JToolBarButton(actions[0], false));
            // Every action between the first and the last becomes a middle segment; with two
            // actions there is no middle.
            for (int i=1; i<actions.length-1; i++) {
                addMiddle(new JToolBarButton(actions[i], false));
            }
            addLast(new JToolBarButton(actions[actions.length-1], false));
        }
    }    
}
