/*
 * Displays one image in a viewport at a zoom level from 0, where the whole image fits the
 * viewport, to 1, where the component takes the full image size. The nominal size in fullImageSize
 * drives all sizing and placement, while the pixels drawn may come from a smaller image supplied
 * by an ImageProvider. setZoomLevel resizes the component through getPreferredSize and, when the
 * held image is too small, scheduleReload fetches a larger one after 200 ms on a single background
 * thread. Images are swapped under imageLock and copied to a display-compatible image on first
 * paint; workingProperty shows whether a background load is running.
 */
package net.milenix.component;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.swing.JComponent;
import javax.swing.JViewport;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.NamedThreadFactory;

@SuppressWarnings("NullableProblems")
public class JImageComponent extends JComponent {
    /**
     * True while the background load counter is above zero; init binds it, so it must not be set
     * directly.
     */
    public final BooleanProperty workingProperty = new SimpleBooleanProperty();

    /**
     * Count of running background loads, changed only by workStarted and workDone.
     */
    private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);

    /**
     * Has a single thread, so queued loads never run at the same time.
     */
    private ScheduledExecutorService delayedService;

    /**
     * Source that scheduleReload uses for larger images; set through setImageProvider.
     */
    private ImageProvider provider;
    /**
     * Pending delayed reload from scheduleReload, kept so a newer request can cancel it.
     */
    private ScheduledFuture imageLoader;
    /**
     * Image as handed in, waiting for conversion in paintComponent; null once converted.
     */
    private Image initial;
    /**
     * Display-compatible copy of initial, made on first paint; getImage prefers it.
     */
    private Image image;
    /**
     * Full-resolution size used for zoom and placement; it can differ from the pixel size of the
     * held image, and replaceImage leaves it unchanged.
     */
    private Dimension fullImageSize;
    /**
     * Kept within 0 to 1; toZoomFactor maps it to a scale factor.
     */
    private double zoomLevel;
    private boolean scaleToMaxSize;
    /**
     * Guards initial and image together, because background loads replace them while
     * paintComponent converts them.
     */
    private final Object imageLock = new Object();

    public JImageComponent() {
        delayedService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Delayed service"));
        fullImageSize = new Dimension();
        scaleToMaxSize = false;
        init();
    }

    public JImageComponent(BufferedImage image) {
        delayedService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Delayed service"));
        fullImageSize = new Dimension();
        scaleToMaxSize = false;
        setImage(image);
        init();
    }

    private void init() {
        setBackground(MileNixColor.imageBackground);
        setOpaque(true);

        // Makes workingProperty follow the counter, so it turns true when the first load starts
        // and false when the last one ends.
        workingProperty.bind(workersProperty.greaterThan(0));
    }

    /**
     * Returns the converted image once painted, otherwise the image as given; null when none is
     * set.
     */
    public Image getImage() {
        return image != null ? image : initial;
    }

    /**
     * Uses the image's own pixel size as its full size; null clears the component.
     */
    public void setImage(BufferedImage image) {
        if (image != null)
            setImage(image, new Dimension(image.getWidth(), image.getHeight()));
        else
            setImage(null, null);
    }

    /**
     * Replaces the image and full size and resets the zoom to 0; a null fullSize takes the image's
     * own width and height.
     */
    public void setImage(Image image, Dimension fullSize) {

        Image oldImage = getImage();

        synchronized (imageLock) {
            initial = image;
            this.image = null;
        }

        // fullImageSize is emptied before zoomToMin, so the size that call sets comes only from
        // the viewport extent (0x0 outside a viewport); revalidate below lets the layout use the
        // new full size.
        fullImageSize = new Dimension();

        zoomToMin();

        if (image != null) {
            if (fullSize != null) {
                fullImageSize = fullSize;
            } else {
                fullImageSize.width = image.getWidth(null);
                fullImageSize.height = image.getHeight(null);
            }
        }
        revalidate();
        repaint();
        firePropertyChange("image", oldImage, image);
    }
    /**
     * Loads from imageProvider right away on the loader thread, sized to the current preferred
     * size, and installs the result with setImage, which resets the zoom. Interruption during I/O
     * is ignored and an IOException is printed; the returned Future can cancel the load.
     */
    public Future setImageAsync(final ImageProvider imageProvider, final Dimension fullSize) {
        // Cancels, with interruption, a delayed reload still pending from scheduleReload so it
        // does not overwrite the new image.
        if (imageLoader != null && !imageLoader.isDone()) {
            // Cancel previous task
            imageLoader.cancel(true);
        }

        // Load in the background
        return delayedService.submit(() -> {
            // workDone runs in finally, so the counter drops even when loading fails.
            try {
                // Mark that work is started
                workStarted();

                // Load image
                setImage(imageProvider.getImage(getPreferredSize()), fullSize);
            } catch (ClosedByInterruptException e) {
                // Interrupted
            } catch (IOException ex) {
                System.err.println(ex);
            } finally {
                // Mark work completed
                workDone();
            }
        });
    }

    /**
     * setImageAsync and scheduleReload call it on the loader thread.
     */
    @FunctionalInterface
    public static interface ImageProvider {
        /**
         * Provides an image for the given size
         * @param size The size of the requested image
         * @return Image of the given size
         */
        Image getImage(Dimension size) throws IOException;
    }

    public void setImageProvider(ImageProvider provider) {
        // Store image provider
        this.provider = provider;
    }

    /**
     * Debounces reloads: each call cancels the pending one and waits 200 ms, so a burst of zoom
     * steps loads only the last size. Throws IllegalStateException when no provider is set, and
     * the result goes through replaceImage, so zoom and full size are kept.
     */
    public void scheduleReload(Dimension newDim) {
        if (provider == null)
            throw new IllegalStateException("No image provider installed");
        if (imageLoader != null && !imageLoader.isDone()) {
            // Cancel previous task
            imageLoader.cancel(true);
        }
        // Defer load request by 200 ms
        imageLoader = delayedService.schedule(() -> {
            try {
                // Mark that work is started
                workStarted();

                // Load image
                replaceImage(provider.getImage(newDim));
            } catch (ClosedByInterruptException e) {
                // Interrupted
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            } finally {
                // Mark work completed
                workDone();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Swaps in new pixels without touching fullImageSize or zoom, so a sharper image is drawn into
     * the same area; it fires imageReplaced rather than image.
     */
    public void replaceImage(Image fullSizeImage) {
        Image oldImage = getImage();
        synchronized (imageLock) { initial = fullSizeImage; image = null; }
        firePropertyChange("imageReplaced", oldImage, fullSizeImage);
        repaint();
    }

    /**
     * Nearest JViewport ancestor, or null when the component is not inside one.
     */
    private JViewport getParentViewport() {
        // Walk up and find parent viewport if any
        Container parent = getParent();
        while (parent != null && !(parent instanceof JViewport))
            parent = parent.getParent();
        return (JViewport)parent;
    }

    /**
     * Requires a viewport with a positive extent, which guards the divisions in getMinZoomFactor.
     */
    private boolean isInstalled() {
        JViewport viewport = getParentViewport();
        if (viewport == null)
            return false;
        Dimension bounds = viewport.getExtentSize();
        return bounds.width > 0 && bounds.height > 0;
    }

    /**
     * Inside a viewport the level is mapped through toZoomFactor and the result is at least the
     * extent: a full size of 4000x3000 in 800x600 at level 0.5 gives factor 0.6 and 2400x1800.
     * Outside a viewport the level itself is the factor, so level 0 gives 0x0.
     */
    @Override
    public Dimension getPreferredSize() {
        boolean installed = isInstalled();

        Dimension pref = new Dimension();
        double zoomFactor = zoomLevel;
        if (installed) {
            // Recalculate zoom factor
            zoomFactor = toZoomFactor(zoomLevel);
        }

        pref.width = (int) (fullImageSize.width * zoomFactor);
        pref.height = (int) (fullImageSize.height * zoomFactor);

        if (installed) {
            Dimension bounds = getParentViewport().getExtentSize();
            pref.width = Math.max(pref.width, bounds.width);
            pref.height = Math.max(pref.height, bounds.height);
        }
        return pref;
    }

    public boolean isScaleToMaxSize() {
        return scaleToMaxSize;
    }

    public void setScaleToMaxSize(boolean scaleToMaxSize) {
        this.scaleToMaxSize = scaleToMaxSize;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D)graphics;
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Image current;
        synchronized (imageLock) {
            // The first paint after a new image copies it into an image compatible with the screen
            // configuration and drops the original, so later paints draw the copy; the lock keeps
            // a background replacement from interleaving.
            if (image == null && initial != null) {
                image = getGraphicsConfiguration().createCompatibleImage(initial.getWidth(null), initial.getHeight(null));
                Graphics imageGraphics = image.getGraphics();
                imageGraphics.drawImage(initial, 0, 0, null);
                imageGraphics.dispose();
                initial = null;
            }
            current = image;
        }
        if (current != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Draws into the centred bounds of the full size fitted into the component.
            Rectangle bounds = getImageBounds();
            // With scaleToMaxSize, bounds smaller than the component in both directions grow by
            // the smaller ratio and are centred: 200x100 in 500x400 scales by 2.5 to 500x250 at
            // (0, 75).
            if (scaleToMaxSize && bounds.width < getWidth() && bounds.height < getHeight()) {
                // Scale up to fit the largest dimension
                double widthScale = (double)getWidth() / bounds.width;
                double heightScale = (double)getHeight() / bounds.height;
                double minScale = Math.min(widthScale, heightScale);
                bounds.width = (int)(bounds.width * minScale + 0.5);
                bounds.height = (int)(bounds.height * minScale + 0.5);
                bounds.x = (getWidth() - bounds.width) / 2;
                bounds.y = (getHeight() - bounds.height) / 2;
            }
            g.drawImage(current, bounds.x, bounds.y, bounds.width, bounds.height, null);
        }
    }

    /**
     * Returns the scale factor at which the full image fits within the parent viewport.
     * @return Minimum scale factor, at most 1.
     */
    private double getMinZoomFactor() {
        // Needs a parent viewport. A full size of 4000x3000 in 800x600 gives 0.2, while 400x300
        // would give 2 and is capped to 1; an empty full size gives infinity, also capped to 1.
        Dimension bounds = getParentViewport().getExtentSize();
        double widthScale = (double) fullImageSize.width / bounds.width;
        double heightScale = (double) fullImageSize.height / bounds.height;
        double factor = 1 / Math.max(widthScale, heightScale);
        return Math.min(factor, 1);
    }

    /**
     * Returns true if an image is set and it is larger than the parent viewport,
     * so that it can be zoomed.
     *
     * @return True if zooming in this component is allowed
     */
    public boolean isZoomeable() {
        // False outside a viewport and when the image already fits, since the minimum factor is
        // then 1.
        return getImage() != null && isInstalled() && getMinZoomFactor() < 1;
    }

    public void zoomToMin() {
        setZoomLevel(0);
    }

    /**
     * Level 1 maps to factor 1, the full image size.
     */
    void zoomToOneToOne() {
        setZoomLevel(1);
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Pixel size of the image held now, 0x0 when none; setZoomLevel compares it with the target
     * size to decide on a reload.
     */
    private Dimension getCachedImageSize() {
        Image cachedImage = getImage();
        if (cachedImage != null)
            return new Dimension(cachedImage.getWidth(null), cachedImage.getHeight(null));
        else
            return new Dimension(0, 0);
    }

    public void setZoomLevel(double zoomLevel) {
        // Level 0 is always accepted, so setImage can reset the zoom even outside a viewport;
        // other levels are dropped without error unless isZoomeable.
        if (zoomLevel == 0 || isZoomeable()) {
            // Allowed
            double oldZoomLevel = this.zoomLevel;
            // Limit the zoom level to [0 - 1]
            zoomLevel = Math.max(zoomLevel, 0);
            zoomLevel = Math.min(zoomLevel, 1);

            this.zoomLevel = zoomLevel;
            Dimension newDim = getPreferredSize();
            // The component is resized directly from getPreferredSize.
            setSize(newDim);
            firePropertyChange("zoomLevel", oldZoomLevel, zoomLevel);
            // Reloads only when the new size exceeds the held image in width or height: held
            // 800x600 and new 2400x1800 schedule a reload, while zooming back out does not.
            if (zoomLevel > 0 && provider != null && largerThan(newDim, getCachedImageSize())) {
                scheduleReload(newDim);
            }
        }
    }

    /**
     * Relative step; setZoomLevel clamps the sum, and a non-zero result is dropped when the image
     * is not zoomable.
     */
    public void changeZoomLevel(double delta) {
        setZoomLevel(zoomLevel + delta);
    }

    /**
     * Maps the level linearly from the minimum factor to 1: with a minimum of 0.2, level 0.25
     * gives 0.2 + 0.8 * 0.25 = 0.4. Level 1 returns 1 without consulting the viewport; lower
     * levels need one.
     */
    public double toZoomFactor(double zoomLevel) {
        // Limit the zoom level to [0 - 1]
        zoomLevel = Math.max(zoomLevel, 0);
        zoomLevel = Math.min(zoomLevel, 1);

        // Recalculate zoom factor
        double zoomFactor = zoomLevel;
        if (zoomLevel < 1) {
            double minZoomFactor = getMinZoomFactor();
            zoomFactor = minZoomFactor + (1 - minZoomFactor) * zoomLevel;
        }
        return zoomFactor;

    }

    public Dimension getImageSize() {
        Dimension compSize = getSize();
        // Fits the full size into the component's current size through
        // GraphicsUtilities.fitWithinBounds.
        return GraphicsUtilities.fitWithinBounds(fullImageSize.width, fullImageSize.height, compSize);
    }

    /**
     * Centres the fitted size: 800x450 in an 800x600 component gives x 0 and y 75.
     */
    public Rectangle getImageBounds() {
        Dimension bounds = getSize();
        Dimension fitted = GraphicsUtilities.fitWithinBounds(fullImageSize.width, fullImageSize.height, bounds);
        // Get upper left indentation
        int x = 0, y = 0;
        if (fitted.width < bounds.width)
            x = (bounds.width - fitted.width) / 2;
        if (fitted.height < bounds.height)
            y = (bounds.height - fitted.height) / 2;
        return new Rectangle(x, y, fitted.width, fitted.height);
    }

    private static boolean largerThan(Dimension d1, Dimension d2) {
        // True when either side is strictly larger.
        return d1.width > d2.width || d1.height > d2.height;
    }

    /**
     * Synchronized on the component, so concurrent loads update the counter one at a time.
     */
    private synchronized void workStarted() {
        workersProperty.set(workersProperty.get() + 1);
    }

    private synchronized void workDone() {
        // Keeps the counter from dropping below zero.
        if (workersProperty.get() > 0)
            workersProperty.set(workersProperty.get() - 1);
    }

}
