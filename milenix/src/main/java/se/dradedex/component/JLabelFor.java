/*
 * Label bound to one component through setLabelFor that copies that component's enabled state when
 * built and again whenever the component fires a property change.
 */
package se.dradedex.component;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A label that adjusts its enabledness to its component.
 * 
 *
 */
public class JLabelFor extends JLabel {


    public JLabelFor(Icon image, final JComponent labelFor) {
        super(image);
        init(labelFor);

    }

    public JLabelFor(String text, final JComponent labelFor) {
        super(text);
        init(labelFor);
    }

    private void init(final JComponent labelFor) {
        setLabelFor(labelFor);
        setEnabled(labelFor.isEnabled());
        // The listener reacts to any property name, not just enabled, and rereads isEnabled each
        // time; labelFor must be non-null, since its methods are called here.
        labelFor.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(labelFor.isEnabled());
            }
        });
    }


}
