/*
 * Shows error messages as red tooltip popups beside GUI components found by annotation. The
 * constructor scans the monitored object's own declared fields for Failable JComponent fields and
 * maps each annotation key to that field's component. putFailed then looks up a key and pops up a
 * tooltip at that component's right edge. Each popup is kept in popupMap until reset, which runs
 * when the user edits the component, clicks the tooltip, or resetAll is called.
 */
package se.dradedex.component.errorreporting;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.text.JTextComponent;

import se.dradedex.component.StateMonitor;

/**
 * Class to support showing error messages next to related GUI components.
 * Error messages will hide upon user input.
 * 
 */
public class ErrorReporter {
    
    /**
     * Insertion-ordered map from Failable key to component, filled once by the constructor.
     */
    private LinkedHashMap<String, JComponent> failables = new LinkedHashMap<String, JComponent>();
    
    /**
     * Keeps at most one open popup per component. Showing a new popup resets the old one first.
     */
    private HashMap<Component, Popup> popupMap = new HashMap<Component, Popup>();
    
    /**
     * Components that already have a StateMonitor resetting their popup.
     */
    private HashSet<Component> monitored = new HashSet<Component>();
    
    PopupFactory popupFactory = PopupFactory.getSharedInstance();
    
    /**
     * Initialize the ErrorReporter with an object to monitor.
     * All JComponent fields of the object that carry a Failable annotation
     * will be able to show error messages.
     */
    public ErrorReporter(Object classToMonitor) {
        try {
            // getDeclaredFields covers only the runtime class, not fields inherited from
            // superclasses. setAccessible lets private fields be read.
            for (Field f : classToMonitor.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Failable failable = f.getAnnotation(Failable.class);
                if (failable != null && JComponent.class.isAssignableFrom(f.getType())) {
                    Object existing = failables.put(failable.value(), (JComponent)f.get(classToMonitor));
                    if (existing != null) {
                        throw new RuntimeException("Failable \"" + failable.value() + "\" specified more than once");
                    }
                }
            }
        } catch (IllegalAccessException | RuntimeException ex) {
            // The duplicate-key exception thrown above is also caught here, so callers get a
            // RuntimeException whose cause carries the message.
            throw new RuntimeException(ex);
        }
    }
    
    public void putFailed(String key, String message) {
        JComponent c = failables.get(key);
        // Unknown keys are ignored silently.
        if (c != null) {
            showToolTip(c, message);
        }
    }
    
    public Component getFailable(String key) {
        return failables.get(key);
    }
    
    /*===========================================================
     Private methods
    ===========================================================*/

    private void showToolTip(final JComponent component, String tip) {
        // getLocationOnScreen needs the component to be showing on screen. The popup's top-left
        // corner lands at the component's top-right corner.
        Point p = component.getLocationOnScreen();
        showToolTip(component, tip, p.x+component.getWidth(), p.y);
    }
    
    private void showToolTip(final JComponent component, String tip, int x, int y) {
        reset(component);
        JToolTip tooltip = component.createToolTip();
        tooltip.setTipText(tip);
        tooltip.setBackground(new Color(255, 130, 130));
        tooltip.setForeground(Color.black);
        Popup newPopup = popupFactory.getPopup(component, tooltip, x, y);
        newPopup.show();
        popupMap.put(component, newPopup);
        
        // Remove warning when user does something about it.
        // Each component gets its StateMonitor only once.
        if (monitored.add(component)) {
            // The StateMonitor resets the popup on any change to the supported component kinds.
            // Other JComponents get no change listener, so their popup hides only on a tooltip
            // click or an explicit reset.
            StateMonitor sm = new StateMonitor() { @Override public void onChange() { reset(component); }};
            if (component instanceof JTextComponent) {
                sm.add((JTextComponent)component);
            } else if (component instanceof JComboBox) {
                sm.add((JComboBox)component);
            } else if (component instanceof JCheckBox) {
                sm.add((JCheckBox)component);
            } else if (component instanceof JRadioButton) {
                sm.add((JRadioButton)component);
            } else if (component instanceof JSpinner) {
                sm.add((JSpinner)component);
            }
        }
        // Each popup gets a fresh tooltip, so this listener is added once per tooltip.
        tooltip.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { reset(component); }
        });
    }

    public void reset(Component c) {
        Popup popup = popupMap.remove(c);
        if (popup != null) {
            popup.hide();
        }
    }

    public void resetAll() {
        for (Popup popup : popupMap.values()) {
            popup.hide();
        }
        popupMap.clear();
    }
    
}
