package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;

import se.dradedex.util.BeanBinder;

/**
 * One listener for several kinds of Swing component. Every change, whatever its kind, records
 * source and then calls onChange().
 */
public abstract class StateMonitor implements ItemListener, DocumentListener, PropertyChangeListener, ChangeListener {

    /**
     * Holds the component for item, change and property events, but the Document rather than the
     * text component for text edits.
     */
    protected Object source;

    public StateMonitor() {
    }

    /**
     * Monitors the selection of a combo box model, and calls onChange() once at once to set up
     * the initial state.
     */
    public StateMonitor(ComboBoxModel model) {
        add(model);
        onChange();
    }

    /**
     * Starts monitoring the given components: check boxes and other buttons, combo boxes,
     * spinners, sliders, text components and color selectors. Say what to do on a change with
     * onChange or onUserChange of the returned monitor.
     */
    public static Monitoring monitoring(JComponent... comps) {
        Monitoring monitor = new Monitoring();
        monitor.add(comps);
        return monitor;
    }

    /**
     * Add components of the kinds that monitoring() takes to be monitored
     */
    public StateMonitor add(JComponent... comps) {
        for (JComponent comp : comps) {
            if (comp instanceof AbstractButton) {
                ((AbstractButton) comp).addItemListener(this);
            } else if (comp instanceof JComboBox) {
                add((JComboBox) comp);
            } else if (comp instanceof JSpinner) {
                add((JSpinner) comp);
            } else if (comp instanceof JSlider) {
                add((JSlider) comp);
            } else if (comp instanceof JTextComponent) {
                add((JTextComponent) comp);
            } else if (comp instanceof JColorSelector) {
                add((JColorSelector) comp);
            } else {
                throw new IllegalArgumentException("Cannot monitor " + comp.getClass().getName());
            }
        }
        return this;
    }

    /**
     * Add the selection of a combo box model to be monitored
     */
    public StateMonitor add(ComboBoxModel model) {
        model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            public void contentsChanged(ListDataEvent e) {
                source = model;
                onChange();
            }
        });
        return this;
    }

    /**
     * Add a checkbox to be monitored
     */
    public StateMonitor add(JCheckBox comp) {
        // Each add returns this so that calls can be chained, as in monitor.add(a).add(b).done().
        comp.addItemListener(this);
        return this;
    }

    /**
     * Add a radiobutton to be monitored
     */
    public StateMonitor add(JRadioButton comp) {
        comp.addItemListener(this);
        return this;
    }

    /**
     * Add a combobox to be monitored
     */
    public StateMonitor add(JComboBox comp) {
        comp.addItemListener(this);
        return this;
    }

    /**
     * Add a spinner to be monitored
     */
    public StateMonitor add(JSpinner comp) {
        comp.addChangeListener(this);
        return this;
    }

    /**
     * Add a text component to be monitored
     */
    public StateMonitor add(JTextComponent comp) {
        comp.getDocument().addDocumentListener(this);
        return this;
    }

    /**
     * Add a slider to be monitored
     */
    public StateMonitor add(JSlider comp) {
        comp.addChangeListener(this);
        return this;
    }

    /**
     * Add a color selector to be monitored
     */
    public StateMonitor add(JColorSelector comp) {
        // Only changes to the "color" property are reported.
        comp.addPropertyChangeListener("color", this);
        return this;
    }

    /**
     * Get the source that last changed in the monitor
     */
    public Object getSource() {
        return source;
    }

    /**
     * Hook, called when one of the monitored components changes value. Override
     * this method to provide some actual functionality :)
     */
    public abstract void onChange();

    /**
     * Call this after making the last monitor.add() call. This calls
     * onChange() once to set up the initial state.
     */
    public void done() {
        // If nothing has changed yet, source is still null when onChange() runs here, so
        // onChange() must accept a null source.
        onChange();
    }

    /**
     *  Sets the enabled state of the passed component
     */
    public static void enable(boolean test, JComponent comp) {
        StateMonitor.enable(test, new JComponent[]{comp});
    }

    /**
     *  Sets the enabled state of the two passed components
     */
    public static void enable(boolean test, JComponent comp1, JComponent comp2) {
        StateMonitor.enable(test, new JComponent[]{comp1, comp2});
    }

    /**
     *  Sets the enabled state of the three passed components
     */
    public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3) {
        StateMonitor.enable(test, new JComponent[]{comp1, comp2, comp3});
    }

    /**
     *  Sets the enabled state of the four passed components
     */
    public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3, JComponent comp4) {
        StateMonitor.enable(test, new JComponent[]{comp1, comp2, comp3, comp3, comp4});
    }

    /**
     *  Sets the enabled state of the five passed components
     */
    public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3, JComponent comp4, JComponent comp5) {
        StateMonitor.enable(test, comp1, comp2, comp3, comp3, comp4, comp5);
    }

    /**
     *  Sets the enabled state of the supplied components
     */
    public static void enable(boolean test, JComponent... comps) {
        // Every element must be non-null, or setEnabled throws NullPointerException.
        for (JComponent comp : comps) {
            comp.setEnabled(test);
        }
    }

    /**
     * Implemented to see when an item is selected, and to call the onChange() method.
     */
    public void itemStateChanged(ItemEvent e) {
        // Item events fire for deselection as well as selection. Switching a radio group or combo
        // box can therefore call onChange() twice.
        source = e.getSource();
        onChange();
    }

    /**
     * Implemented to see when a text component has changed, and to call the onChange() method.
     */
    public void insertUpdate(DocumentEvent e) {
        // Runs once per text insertion, so typing calls onChange() on every keystroke.
        source = e.getDocument();
        onChange();
    }

    /**
     * Implemented to see when a text component has changed, and to call the onChange() method.
     */
    public void removeUpdate(DocumentEvent e) {
        source = e.getDocument();
        onChange();
    }

    /**
     * Implemented to see when a text component has changed, and to call the onChange() method.
     */
    public void changedUpdate(DocumentEvent e) {
        // This reports attribute changes, which plain text documents do not fire.
        source = e.getDocument();
        onChange();
    }

    public void stateChanged(ChangeEvent e) {
        source = e.getSource();
        onChange();
    }

    public void propertyChange(PropertyChangeEvent e) {
        source = e.getSource();
        onChange();
    }

    /**
     * The monitor made by monitoring(), passing changes on to consumers.
     */
    public static class Monitoring extends StateMonitor {
        private final List<Consumer<Object>> consumers = new ArrayList<>();
        private final List<Consumer<Object>> userConsumers = new ArrayList<>();

        private Monitoring() {
        }

        /**
         * Runs the consumer with the changed source on every change, and once at once, with a
         * null source, to set up the initial state.
         */
        public Monitoring onChange(Consumer<Object> consumer) {
            consumers.add(consumer);
            consumer.accept(null);
            return this;
        }

        /**
         * Runs the consumer with the changed source on changes made by the user, that is, not
         * while BeanBinder fills in the components.
         */
        public Monitoring onUserChange(Consumer<Object> consumer) {
            userConsumers.add(consumer);
            return this;
        }

        @Override
        public void onChange() {
            for (Consumer<Object> consumer : consumers) {
                consumer.accept(source);
            }
            if (!BeanBinder.isSynchingUI()) {
                for (Consumer<Object> consumer : userConsumers) {
                    consumer.accept(source);
                }
            }
        }
    }
}
