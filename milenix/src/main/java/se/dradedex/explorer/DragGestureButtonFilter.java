package se.dradedex.explorer;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/** Drag Gesture filter to make sure that only drag and drop from left mouse button starts a DND operation */
class DragGestureButtonFilter implements DragGestureListener {
    private DragGestureListener target;
    public DragGestureButtonFilter(DragGestureListener target) {
        this.target = target;
    }
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        InputEvent e = dge.getTriggerEvent();
        // Non-mouse triggers, such as keyboard-started drags, are always passed through; only
        // mouse drags with a button other than the left one are dropped.
        if (e instanceof MouseEvent)
            if (!SwingUtilities.isLeftMouseButton((MouseEvent)e))
                return;
        target.dragGestureRecognized(dge);
    }
}
