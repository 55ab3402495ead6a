package se.dradedex.explorer.event;

import java.util.EventListener;

/**
 * Listens for structural changes of an explorer panel.
 */
public interface StructureListener extends EventListener {
    public void structureChanged(StructureEvent e);
}
