/*
 * Starts a drag from a JList whose payload is the list's current selection, wrapped in a
 * ListItemsTransferable. A JStaticList permits only copying and every other list only moving. The
 * static currentSource names the list a drag began in from gesture recognition until the drag
 * ends, successful or not.
 */
package net.milenix.component;

import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JList;

/**
 * This class encapsulates a drag 'n drop event initiatated
 * in a JDraggableList component.
 */
class MyDragListener<E>
    implements DragSourceListener, DragGestureListener
{
    JList<E> list;

    /**
     * Shared by all instances: set on gesture recognition and cleared on drag end, so it is null
     * whenever no drag is in progress.
     */
    static JList currentSource;

    DragSource ds = new DragSource();

    public MyDragListener(JList<E> list) {
        this.list = list;

        int action = (list instanceof JStaticList)
        	? DnDConstants.ACTION_COPY
        	: DnDConstants.ACTION_MOVE;
        	
        ds.createDefaultDragGestureRecognizer(list,
            action, this);
    }

    /**
     * A drag gesture has been initiated.
     */
    @Override
	public void dragGestureRecognized(DragGestureEvent dge) {
        currentSource = list;

        // Copy cursor for a JStaticList source, move cursor otherwise, following the action chosen
        // in the constructor.
        Cursor cursor = dge.getDragAction() == DnDConstants.ACTION_COPY
        	? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop;
        // The selection is captured here, when the drag starts.
        ds.startDrag(dge, cursor,
            new ListItemsTransferable(list), this);
    }

    @Override
	public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
	public void dragExit(DragSourceEvent dse) {
    }

    @Override
	public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
        if (dsde.getDropSuccess()) {
        }
        //else cursor denotes transaction stopped, but nothing happens.
        currentSource = null;
    }

    @Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
    }
}
