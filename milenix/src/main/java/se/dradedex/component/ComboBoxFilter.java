/*
 * Hides a set of excluded items from a combo box's drop-down unless Alt is held as the drop-down
 * opens. The combo box's original model is kept. Each time the popup is about to show, the
 * listener either restores that model or installs a freshly built filtered copy, so the current
 * contents are re-read on every opening.
 */
package se.dradedex.component;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Filter to remove some items from a JComboBox. If the alt key is down while
 * dropping down the menu, the full list is shown instead
 * 
 * 
 */
public class ComboBoxFilter {
    private JComboBox cb;

    /** Excluded items. */
    Set excluded = new HashSet();

    private ComboBoxModel defaultModel;
    
    public ComboBoxFilter(JComboBox cb, Object ... filteredItems) {
        this.cb = cb;
        for (Object o : filteredItems) {
            excluded.add(o);
        }
        defaultModel = cb.getModel();
        cb.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                // Alt detection: input events supply their extended modifiers directly, while an
                // ActionEvent's older ALT_MASK is mapped onto ALT_DOWN_MASK so both cases are
                // tested the same way below.
                AWTEvent currentEvent = EventQueue.getCurrentEvent();
                int modifiers = 0;
                if (currentEvent instanceof InputEvent) {
                    modifiers = ((InputEvent) currentEvent).getModifiersEx();
                } else if (currentEvent instanceof ActionEvent
                        && (((ActionEvent) currentEvent).getModifiers() & ActionEvent.ALT_MASK) != 0) {
                    modifiers = InputEvent.ALT_DOWN_MASK;
                }
                
                boolean altDown = (modifiers & (InputEvent.ALT_DOWN_MASK)) != 0;
                if (altDown) {
                    // The current selection is copied into the original model before it is
                    // installed, so swapping models keeps the shown value.
                    defaultModel.setSelectedItem(cb.getSelectedItem());
                    cb.setModel(defaultModel);
                } else {
                    DefaultComboBoxModel filteredModel = new DefaultComboBoxModel();
                    Object selected = cb.getSelectedItem();
                    for (int i = 0; i < defaultModel.getSize(); i++) {
                        Object item = defaultModel.getElementAt(i);
                        // The selected item is kept even when excluded, so the current value still
                        // appears. Example: items A, B, C with B excluded give A, B, C while B is
                        // selected, and A, C while A is selected.
                        if (!excluded.contains(item) || item.equals(selected)) {
                            filteredModel.addElement(item);
                        }
                    }
                    filteredModel.setSelectedItem(selected);
                    cb.setModel(filteredModel);
                }
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });
    }
}
