package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Action that forwards actionPerformed to target and mirrors its properties, except keys set on
 * the alias itself through putValue.
 */
public class AliasAction extends AbstractAction implements PropertyChangeListener {

    protected Action target;
    protected Set<String> blockedKeys = new HashSet<String>();

    public AliasAction(Action target) {
        super();
        setAction(target);
    }

    public AliasAction(Action target, String name) {
        this(target);
        putValue(NAME, name);
    }

    public AliasAction(Action target, Icon icon) {
        this(target);
        putValue(SMALL_ICON, icon);
    }

    public AliasAction(Action target, String name, Icon icon) {
        this(target);
        putValue(NAME, name);
        putValue(SMALL_ICON, icon);
    }

    /**
     * Forwards to another target from now on (null for none yet). Keys set on the alias itself
     * keep their values; the others are copied from the new target and follow it.
     */
    public void setAction(Action target) {
        if (this.target != null) {
            this.target.removePropertyChangeListener(this);
        }
        this.target = target;
        if (target == null) {
            return;
        }

        // copyValue calls super.putValue, so copied keys stay unblocked and keep following target.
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

        // The alias stays registered with target until another target is set, so target keeps a
        // reference to it.
        target.addPropertyChangeListener(this);
    }

    private void copyValue(String key) {
        if (!blockedKeys.contains(key)) {
            super.putValue(key, target.getValue(key));
        }
    }

    public void putValue(String key, Object newValue) {
        // Once set here, a key no longer follows target's property changes.
        blockedKeys.add(key);
        super.putValue(key, newValue);
    }

    public void actionPerformed(ActionEvent e) {
        if (target != null) {
            target.actionPerformed(e);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        if (!blockedKeys.contains(key)) {
            super.putValue(key, evt.getNewValue());
        }
    }

}
