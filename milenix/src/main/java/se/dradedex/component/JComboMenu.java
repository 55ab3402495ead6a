/*
 * Presents an array of Item objects as mutually exclusive radio entries inside a menu, so the menu
 * works like a combo box. setItems rebuilds the entries: each is labelled with the item's item
 * field and tagged with its value as action command. Selection is read and written by matching
 * that command against item values, and each entry's action is relayed as an action event of the
 * menu itself.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import se.dradedex.util.Item;

/**
 * JComboMenu is a combobox class implemented as a JMenu.
 *
 */
public class JComboMenu extends JMenu {
    /**
     * Starts empty so getSelectedItem has an array to scan before any setItems call.
     */
    private Item[] items= {};
    private ButtonGroup group;

    public JComboMenu(String text) {
        super(text);
    }

    public JComboMenu(Item... items) {
        setItems(items);
    }
    
    public JComboMenu(String text, Item... items) {
        super(text);
        
        setItems(items);
    }
    
    public void setItems(Item[] items) {
        this.items= items;

        // Drops the entries of any earlier list; a new group follows so old entries no longer take
        // part in the exclusive selection.
        removeAll();
        group= new ButtonGroup();
        for (Item item : items) {
            JRadioButtonMenuItem choice= new JRadioButtonMenuItem(item.item.toString());
            choice.setActionCommand(item.value.toString());
            group.add(choice);
            // Relays the entry's event so listeners on the menu see every choice made.
            choice.addActionListener(ae -> fireActionPerformed(ae));
            add(choice);
        }
    }
    
    /**
     * Looks up the first item whose value equals the selected entry's action command, returning
     * null when none does.
     */
    public Item getSelectedItem() {
        String key= group.getSelection().getActionCommand();
        for (Item item : items) {
            if (item.value.equals(key)) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Every entry whose command equals item.value is selected and fires a SELECTED item event
     * carrying the item; no match leaves the selection unchanged and fires nothing.
     */
    public void setSelectedItem(Item item) {
        for (int i= 0; i < getItemCount(); i++) {
            JRadioButtonMenuItem choice= (JRadioButtonMenuItem)getItem(i);
            if (choice.getActionCommand().equals(item.value)) {
                choice.setSelected(true);
                fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
            }
        }
    }
}
