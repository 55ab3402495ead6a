/*
 * Listens to each added panel's "expanded" property. When one panel reports true, every other
 * panel in the list is collapsed. The link lasts until the panel is removed.
 */
package se.dradedex.component;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Allows to group several collapsing panels. If one is expanded, all the others are collapsed
 * automatically.
 */
public class PanelGroup implements PropertyChangeListener {

    private ArrayList<JCollapsiblePanel> panels = new ArrayList<JCollapsiblePanel>();

    public void add(JCollapsiblePanel panel) {
        panels.add(panel);
        panel.addPropertyChangeListener("expanded", this);
    }

    public void remove(JCollapsiblePanel panel) {
        panels.remove(panel);
        panel.removePropertyChangeListener("expanded", this);
    }

    public int getPanelCount() {
        return panels.size();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only expansion acts. The false events fired by the collapses below are ignored, so they
        // start no further round.
        if (Boolean.TRUE.equals(evt.getNewValue())) {
            for (JCollapsiblePanel panel : panels) {
                // The panel that was just expanded is skipped, so it stays open.
                if (evt.getSource()!=panel) {
                    panel.setExpanded(false);
                }
            }
        }
    }
}
