/*
 * Wraps another Action so it can be used as a toggle while firing the target's actionPerformed.
 * The constructor copies ten standard keys and the enabled state from the target, then listens to
 * the target so that later property changes are mirrored here. Any key set through this class's
 * putValue, including NAME or SMALL_ICON from the extra constructors, stays local and is no longer
 * mirrored.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Provides a ToggleAction that delegates the actionPerformed method
 * to the specified target action.
 * 
 */
public class ToggleAliasAction extends ToggleAction implements PropertyChangeListener {    
    protected Action target;
    
    /**
     * Holds keys set locally through putValue, which propertyChange skips. copyValue and
     * propertyChange call super.putValue, so mirrored values never enter this set.
     */
    protected Set<String> blockedKeys = new HashSet<String>();
    
    public ToggleAliasAction(Action target) {
        this.target = target;
        
        copyValue(ACCELERATOR_KEY);
        copyValue(ACTION_COMMAND_KEY);
        copyValue(DISPLAYED_MNEMONIC_INDEX_KEY);
        copyValue(LARGE_ICON_KEY);
        copyValue(LONG_DESCRIPTION);
        copyValue(MNEMONIC_KEY);
        copyValue(NAME);
        copyValue(SELECTED_KEY);
        copyValue(SHORT_DESCRIPTION);
        copyValue(SMALL_ICON);
        
        setEnabled(target.isEnabled());
        target.addPropertyChangeListener(this);
    }
    
    public ToggleAliasAction(Action target, String name) {
        this(target);
        putValue(NAME, name);
    }
    
    public ToggleAliasAction(Action target, Icon icon) {
        this(target);
        putValue(SMALL_ICON, icon);
    }
    
    private void copyValue(String key) {
        super.putValue(key, target.getValue(key));
    }
    
    @Override
    public void putValue(String key, Object newValue) {
        if (blockedKeys != null) blockedKeys.add(key);
        
        super.putValue(key, newValue);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        target.actionPerformed(e);
    }
    
    public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        if (!blockedKeys.contains(key)) {
            super.putValue(key, evt.getNewValue());
        }
    }
}
