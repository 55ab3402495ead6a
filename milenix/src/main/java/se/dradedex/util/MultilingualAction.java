/*
 * Swing action base that must also react to language changes, offering AbstractAction's name and
 * icon constructors.
 */
package se.dradedex.util;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Multilingual action with default constructors.
 */
public abstract class MultilingualAction extends AbstractAction implements Multilingual {
    public MultilingualAction() {
    }

    public MultilingualAction(String name, Icon icon) {
        super(name, icon);
    }

    public MultilingualAction(String name) {
        super(name);
    }
}
