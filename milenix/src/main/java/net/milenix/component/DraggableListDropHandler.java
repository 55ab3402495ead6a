/*
 * Accepts drops of list items in JDraggableList's item flavor into a JList backed by a
 * DefaultListModel. For a MOVE, each dropped item is first removed from the drag source's model,
 * found through MyDragListener.currentSource, and then inserted at consecutive positions starting
 * at the drop index. Afterwards the inserted range is selected and the list takes focus.
 */
package net.milenix.component;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.TransferHandler;

class DraggableListDropHandler<E> extends TransferHandler {

    JList<E> list;

    public DraggableListDropHandler(JList<E> list) {
        this.list = list;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        if (!support.isDataFlavorSupported(JDraggableList.listItemsFlavor)) {
            return false;
        }
        JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
        // A drop location without an index (-1) is rejected.
        return dl.getIndex() != -1;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public boolean importData(TransferHandler.TransferSupport support) {
        try {
            if (!canImport(support)) {
                return false;
            }
            JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
            int targetIndex = dl.getIndex();
            try {
                DefaultListModel<E> model = (DefaultListModel<E>) list.getModel();
                List<E> items = (List<E>) support.getTransferable().getTransferData(JDraggableList.listItemsFlavor);
                // i is the running insertion point, while targetIndex keeps the start of the block
                // for the final selection.
                int i = targetIndex;
                @SuppressWarnings("unchecked")
                DefaultListModel<E> sourceModel = MyDragListener.currentSource == null ? null : (DefaultListModel<E>) MyDragListener.currentSource.getModel();
                for (E item : items) {
                    if (support.getDropAction() == TransferHandler.MOVE) {
                        if (sourceModel != null) {
                            // indexOf matches by equals and removes only the first matching
                            // element.
                            int existingIndex = sourceModel.indexOf(item);
                            if (existingIndex != -1) {
                                sourceModel.removeElementAt(existingIndex);
                                // Removing an earlier element from the same list shifts the drop
                                // point left. For example, with [A,B,C,D], dropping A at 3 removes
                                // index 0, moves the target to 2, and gives [B,C,A,D].
                                if (sourceModel == model && existingIndex < targetIndex) {
                                    targetIndex--;
                                    i--;
                                }
                            }
                        }
                    }
                    model.add(i++, item);
                }

                // Selects every inserted item, from targetIndex to the last insertion point.
                list.getSelectionModel().setSelectionInterval(targetIndex, i - 1);
                list.requestFocusInWindow();
            } catch (UnsupportedFlavorException | IOException ex) {
                // A flavor or I/O failure is logged, and the drop is still reported as handled.
                Logger.getLogger(DraggableListDropHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
            return true;
        } catch (RuntimeException ex) {
            ex.printStackTrace(System.err);
            return false;
        }
    }
}
