package net.milenix.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.JList;

/**
 * This class can wrap the selected items in JList.
 * Used by MyDragListener.
 * Depends on method getSelectedValuesList being implemented by the passed list,
 * which it is in a JList.
 */
class ListItemsTransferable<E> implements Transferable
{
    private List<E> items;

    /**
     * Take a list and extract the items to be transferred, later to
     * be used by the target component.
     */
	ListItemsTransferable(JList<E> list) {
        // The selection is captured when the drag starts; later changes to the list selection do
        // not alter what is transferred.
        items = list.getSelectedValuesList(); // List will not be updated
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { JDraggableList.listItemsFlavor };
    }

    @Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JDraggableList.listItemsFlavor.equals(flavor);
    }

    /**
     * Return the items
     */
    @Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The requested flavor is not checked; the captured item list is returned for any flavor.
        return items;
    }
}
