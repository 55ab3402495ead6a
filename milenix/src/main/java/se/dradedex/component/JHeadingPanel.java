package se.dradedex.component;

import javax.swing.JLabel;

/**
 * Panel that holds a label in the middle.
 * 
 *
 */
public class JHeadingPanel extends ControlPanel {

    private JLabel heading;

    public JHeadingPanel(String heading) {
        this.heading = new JLabel(heading);
        // Placement depends on how ControlPanel handles the "center" constraint.
        add("center", this.heading);
    }

}
