/*
 * Shows a JDraggableList with a tinted background. Its transfer handler accepts only MOVE drops in
 * listItemsFlavor, and instead of adding the dropped items it removes them from the list model of
 * MyDragListener.currentSource. Dragging items from another list onto this one therefore takes
 * them out of that list.
 */
package net.milenix.component;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import se.dradedex.milenix.MileNixColor;

/**
 * A list that takes no new items; list items moved onto it are removed
 * from their source list instead.
 * 
 */
public class JStaticList<E> extends JDraggableList<E> {

    public JStaticList(DefaultListModel<E> dataModel) {
        super(dataModel);
        init();
    }

    public JStaticList(E[] listData) {
        super(listData);
        init();
    }

    public JStaticList() {
        init();
    }

    private void init() {
        setTransferHandler(new ConsumingDropHandler<>());     // Items dropped here are consumed, not added
        // DropMode.ON tracks drops onto existing cells rather than between them; the handler
        // ignores the drop location anyway.
        setDropMode(DropMode.ON);
        Color c = UIManager.getColor("inactiveCaptionBorder");
        // This fallback is used when the look and feel defines no inactiveCaptionBorder color.
        if (c == null) c = SystemColor.textInactiveText;
        setBackground(MileNixColor.blend(c, getBackground(), 0.85));     // Tint the background to set this list apart
    }

    private static class ConsumingDropHandler<E> extends TransferHandler {

        @Override
        public boolean canImport(TransferSupport ts) {
            if (!ts.isDataFlavorSupported(listItemsFlavor)) return false;   // Only this specific input
            return ts.getDropAction() == MOVE;                              // Only moves
        }

        @Override
        public boolean importData(TransferSupport ts) {
            try {
                // The check is repeated because importData can be reached without canImport; for a
                // paste, getDropAction throws IllegalStateException, and the outer catch turns
                // that into false.
                if (!canImport(ts)) {
                    return false;
                }
                try {
                    List<E> items = (List) ts.getTransferable().getTransferData(listItemsFlavor);
                    DefaultListModel<E> sourceModel = MyDragListener.currentSource != null
                            ? (DefaultListModel) MyDragListener.currentSource.getModel() : null;
                    for (E item : items) {
                        if (ts.getDropAction() == MOVE && sourceModel != null) {
                            // indexOf matches by equals and removes only the first match, so each
                            // dropped item removes one source entry; items already gone from the
                            // source are skipped.
                            int existingIndex = sourceModel.indexOf(item);
                            if (existingIndex != -1) sourceModel.removeElementAt(existingIndex);
                        }
                    }
                } catch (UnsupportedFlavorException | IOException ex) {
                    // A failed data read is only logged, and the drop is still reported as
                    // completed.
                    Logger.getLogger(ConsumingDropHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                return true;
            } catch (RuntimeException ex) {
                ex.printStackTrace(System.err);
                return false;
            }
        }
    }
}
