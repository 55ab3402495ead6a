package se.dradedex.explorer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JModalPanel;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.util.GraphicsUtilities;

/**
 * Shows images clicked on in the MileNixExplorer.
 *
 */
public class JPeekPanel extends JModalPanel implements DragGestureListener {

    BufferedImage scaleToFit(final Image im) {
        // Fits the image to the panel size, then shrinks it by a further 10 percent; e.g. a fitted
        // size of 1000x800 becomes 900x720.
        final Dimension newSize = GraphicsUtilities.fitWithinBounds(im.getWidth(null), im.getHeight(null), JPeekPanel.this.getSize());
        // Somehow ensure that the bounding box of the image (after shadow is added) fit in the window.
        newSize.width *= 0.9;
        newSize.height *= 0.9;
        return GraphicsUtilities.getFasterScaledInstance((BufferedImage) im, newSize.width, newSize.height, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
    }

    private DragGestureListener secondListener;
    /** Hides the mouse cursor */
    private static final BufferedImage cursorImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static final Cursor invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(
            cursorImg, new Point(0, 0), "invisibleCursor");
    private JBackgroundPanel image = new JBackgroundPanel();
    private final MileNixObjectsPanel explorer;
    private Future longClickFuture = null;

    public JPeekPanel(MileNixObjectsPanel panel) {
        super(panel);
        explorer = panel;
        // A null layout means the image child is placed by setImage's explicit size and location.
        setLayout(null);
        setCursor(invisibleCursor);
        setBorder(null);
        add(image);
        image.setOpaque(false);
        image.setImageBorder(MileNixBorders.createImageBorder());
    }

    /**
     * Set the image to be displayed.
     *
     * @param im The image to display.
     */
    public void setImage(final Image im) {
        image.setBackgroundImage(im);
        image.setSize(im.getWidth(null), im.getHeight(null));
        Rectangle wb = getContentPane().getBounds();
        // Centres the image in the content pane; an image larger than the pane gets a negative
        // offset.
        image.setLocation((wb.width - im.getWidth(null)) / 2, (wb.height - im.getHeight(null)) / 2);
    }

    @FunctionalInterface
    public interface ImageSupplier {
        Image getImage() throws IOException;
        }

    /**
     * Decide whether and when an image should be shown. To be called from the mousePressed method of the listener listening
     * to the mouse activity on the AlbumObject thumbnail.
     * @param e The MouseEvent.
     */
    public void mousePressed(final MouseEvent e, ImageSupplier imageSupplier) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            // While the panel is already showing, a new press swaps the image at once instead of
            // waiting.
            if (isShowing()) {
                try {
                    setImage(imageSupplier.getImage());
                }
                catch (IOException ex) {
                    Logger.getLogger(JPeekPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else {
                // Only one pending long-click task is kept; an earlier one is cancelled before
                // scheduling.
                if (longClickFuture != null) {
                    longClickFuture.cancel(true);
                }
                // After an 850 ms hold, the image is shown only if exactly one object is selected
                // at that moment.
                longClickFuture = MileNixUtilities.schedule(() -> {
                    try {
                        if (explorer.selectionModel.getSelectionCount() == 1) {
                            setImage(imageSupplier.getImage());
                            activate();
                        }
                    }
                    catch (IOException ex) {
                        Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }, 850, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void mouseReleased(final MouseEvent e) {
        // Releasing cancels a pending peek; if the panel is showing it closes, and the event is
        // consumed so it is not also handled as a normal click.
        if (longClickFuture != null) {
            longClickFuture.cancel(true);
            if (isShowing()) {
                close();
                e.consume();
            }
        }
    }

    /**
     * Makes it possible to let this object be the drag gesture
     * listener of a dragSource, while still calling a second listener.
     * @param secondListener The second DragGestureListener that will be called each time dragGestureRecognized is called.
     * @return this.
     */
    public JPeekPanel chainListeners(DragGestureListener secondListener) {
        this.secondListener = secondListener;
        return this;
    }

    /**
     * Starting a drag cancels or closes the peek, then hands the gesture on to the chained
     * listener.
     */
    public void dragGestureRecognized(final DragGestureEvent dge) {
        if (longClickFuture != null) {
            longClickFuture.cancel(true);
        }
        if (isShowing()) {
            close();
        }
        if (secondListener != null) {
            secondListener.dragGestureRecognized(dge);
        }
    }
}
