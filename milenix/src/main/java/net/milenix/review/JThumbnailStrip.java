package net.milenix.review;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.ExplorerSelectionModel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.explorer.MileNixObjectsPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PermissionException;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;

/**
 * The thumbnail row of review mode. Mouse clicks and key navigation both change the selection
 * through mouseOnComponentAdapter.
 */
class JThumbnailStrip extends MileNixObjectsPanel {

    @Override
    public Config.LabelType getLabelType() {
        return Config.LabelType.fileName;
    }

    /**
     * When mouse button is pressed on a thumbnail then some basic selection is handled.
     */
    MouseAdapter mouseOnComponentAdapter = new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {

            // Every component in this strip is a MileNixObject, because the adapter is attached
            // only to those.
            MileNixObject jao = (MileNixObject) e.getComponent();

            // Remember whether the object was already selected.
            selectionModel.wasAlreadySelected = jao.isSelected();

            // Three types of selection, single, single toggle, and range.
            if (MileNixExplorer.isPortableControlDown(e) && !e.isPopupTrigger()) {
                // Control toggles only when the press is not a popup trigger. A control popup
                // press falls through to the shift or single-selection branches.
                jao.setSelected(!jao.isSelected());
            } else if (e.isShiftDown()) {
                int clickedIndex = selectionModel.indexOf(jao);
                // The range is anchored at the selection model's last clicked index.
                selectionModel.selectRange(selectionModel.lastClickedIndex, clickedIndex);
            } else {
                selectionModel.selectSingle(jao);
            }
            selectionModel.setFocusedObject(jao);

            // Preloads the slide after the pressed thumbnail; the last thumbnail has no successor
            // to preload.
            int index = indexOf(jao);
            ++index;
            if (index < getComponentCount()) {
                MileNixObject next = (MileNixObject) getComponent(index);
                reviewMode.slideCache.preload(next.ao);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            MileNixObject jao = (MileNixObject) e.getComponent();

            // Automatically acquires focus when hovering on a thumbnail.
            if (!jao.isFocusOwner()) {
                // Hovering moves keyboard focus, so arrow keys act on the thumbnail under the
                // pointer.
                jao.requestFocusInWindow();
            }
        }
    };

    /**
     * Construct a JThumbnailStrip that shows the thumbnails of all visible objects with images.
     */
    JThumbnailStrip(ReviewMode reviewMode) {
        super(reviewMode.context);
        this.reviewMode = reviewMode;

        // Thumbnails are drawn at 60% of the normal icon size.
        setIconScale(0.6);

        /**
         * Iterate over all visible objects that have images and map these to thumbnails.
         */
        reviewMode.explorer.objects()
                .filter(jao -> jao.isVisible() && jao.ao.hasDisplayableImage())
                .map(jao -> jao.ao)
                .forEach(ao -> {
                    // New MileNixObjects wrap the same AlbumObjects and keep the explorer's order.
                    MileNixObject jao = new MileNixObject(ao, this);
                    jao.addMouseListener(mouseOnComponentAdapter);
                    add(jao);
                });

        validate();
    }

    @Override
    protected MouseAdapter getMouseOnComponentAdapter() {
        return mouseOnComponentAdapter;
    }

    /**
     * Moves the focus one step in the given direction. A mouse press event is created and handed to
     * the mouse adapter, which then handles the selection.
     *
     * @param dir The direction where to move.
     * @param e   The event that caused this. Used to copy modifiers.
     */
    @Override
    protected void go(ExplorerSelectionModel.Direction dir, ActionEvent e) {

        // Page up is ignored; page down only moves when there are visible objects.
        switch (dir) {
            case PAGE_UP:
                return;
            case PAGE_DOWN:
                // There is no break, so a PAGE_DOWN that isn't blocked here continues into the
                // normal move below. Other directions skip the switch entirely.
                if (getVisibleObjects().size() == 0) return;
        }

        MileNixObject focused = selectionModel.getFocusedObject();
        if (focused != null) {
            MileNixObject jao = selectionModel.getNeighbourObject(focused, dir);

            // Also preload the object after the new focus.
            MileNixObject next = selectionModel.getNeighbourObject(jao, dir);
            reviewMode.slideCache.preload(next.ao);

            // A synthetic press carries the original modifiers, so shift and control behave
            // exactly as they do for a mouse click, including preloading.
            MouseEvent me = new MouseEvent(jao, 0, e.getWhen(), e.getModifiers(), 0, 0, 1, false);
            scrollRectToVisible(jao.getBounds());
            getMouseOnComponentAdapter().mousePressed(me);
        }
    }

    /**
     * Set selection at a given index. Used by the closeupGrid to set a new selection.
     *
     * @param index The index of the thumbnail that should become the new selection.
     * @param ae    The action event, used to get the modifiers.
     */
    void goTo(int index, ActionEvent ae) {
        // The strip must hold at least one thumbnail, since an empty strip clamps to -1.
        index = ensureWithinBounds(index);
        MileNixObject jao = (MileNixObject) getComponent(index);

        // Preloads both neighbours, because the user may step either way from here.
        if (index > 0) {
            MileNixObject previous = (MileNixObject) getComponent(index - 1);
            reviewMode.slideCache.preload(previous.ao);
        }
        if (index < getComponentCount() - 1) {
            MileNixObject next = (MileNixObject) getComponent(index + 1);
            reviewMode.slideCache.preload(next.ao);
        }
        scrollRectToVisible(jao.getBounds());

        if ((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
            int clickedIndex = selectionModel.indexOf(jao);
            selectionModel.selectRange(selectionModel.lastClickedIndex, clickedIndex);
        } else {
            selectionModel.selectSingle(jao);
        }
    }

    /**
     * Reference to the entire Review mode.
     */
    private final ReviewMode reviewMode;

    @Override
    public void configureKeys(JScrollPane explorerScrollPane) {
        super.configureKeys(explorerScrollPane);

        InputMap im = explorerScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The minus key toggles inclusion of the focused objects.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "toggleIncluded");

        ActionMap am = explorerScrollPane.getActionMap();
        am.put("toggleIncluded", new LambdaAction<>(() -> toggleIncluded()));

        // These names replace the bindings installed by the superclass, so home, end and paging
        // keys move through the closeup grid's pages.
        am.put("home", reviewMode.homeAction);
        am.put("end", reviewMode.endAction);
        am.put("pageUp", reviewMode.pageUpAction);
        am.put("pageDown", reviewMode.pageDownAction);
    }

    /**
     * Deletes the image displayed in the given panel. Images that are not links are only deleted
     * after the user has confirmed the deletion.
     *
     * @param panel The closeup panel showing the image to delete.
     */
    void deleteImage(JCloseupPanel panel) {

        AlbumObject ao = panel.getAO();
        AlbumObject folder = ao.getParent();

        // Links are deleted without asking.
        if (!ao.isLink()) {

            // On Mac we leave fullscreen mode while the confirm dialog is shown.
            if (Platform.isMac())
                getGraphicsConfiguration().getDevice().setFullScreenWindow(null);

            int answer = JOptionPane.showConfirmDialog(panel, Msg.get("slideshow.deleteMessage"),
                    Msg.get("slideshow.deleteTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            // Full screen is restored on this strip's window after the dialog closes.
            if (Platform.isMac())
                getGraphicsConfiguration().getDevice().setFullScreenWindow(SwingUtilities.getWindowAncestor(this));

            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try {
            MileNixObject jao = getMileNixObject(ao);

            // The index is read before removal because the component is gone afterwards.
            int index = indexOf(jao);

            // The file is deleted before the thumbnail is removed. If deletion throws, the strip
            // is left unchanged.
            ao.delete();
            // Deselecting before removal keeps the removed object out of the selection.
            jao.setSelected(false);
            remove(index);
            validate();

            // The selection falls to the thumbnail that moved into the freed index, or to the
            // previous one when the last was deleted. With 5 thumbnails, deleting index 4 selects
            // index 3. An emptied strip selects nothing.
            if (selectionModel.getSelectedObjects().isEmpty()) {
                if (index >= getComponentCount()) index--;
                if (index >= 0) {
                    jao = (MileNixObject) getComponent(index);
                    selectionModel.selectSingle(jao);
                }
            }
        } catch (IOException | PermissionException ex) {
            Logger.getLogger(ReviewMode.class.getName()).log(Level.SEVERE, null, ex);
            if (Platform.isMac())
                getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
            JOptionPane.showMessageDialog(panel, ex.getLocalizedMessage(),
                    Msg.get("slideshow.deleteTitle"), JOptionPane.ERROR_MESSAGE);
            if (Platform.isMac())
                getGraphicsConfiguration().getDevice().setFullScreenWindow(SwingUtilities.getWindowAncestor(this));
        }

        // This also runs after a failed delete.
        folder.fireModelChanged();
    }

    /**
     * With 10 thumbnails, -3 becomes 0 and 12 becomes 9. With none, the result is -1.
     */
    private int ensureWithinBounds(int index) {
        if (index < 0) {
            index = 0;
        } else if (index >= getComponentCount()) {
            index = getComponentCount() - 1;
        }
        return index;
    }
}
