package net.milenix.review;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.milenix.util.Animator;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.MileNixColor;

/**
 * A panel that moves.
 */
class JMovingPanel extends JPanel {

    /**
     * Set by the auto hide task. Decides from the mouse position whether the panel
     * should be hidden or shown.
     */
    private Consumer<Point> visibilityHandler;

    /**
     * Runs the auto hide task.
     */
    ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * A reference to the auto hide task.
     */
    Future mouseChecker;

    /**
     * A flag that will indicate the current state of the panel.
     */
    private boolean hidden;

    /**
     * Is this moving panel hidden or visible.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * The border at the top of the moving panel.
     */
    private final Border topBorder = new FlexibleStrokeBorder(new BasicStroke(4), null,
            null, null, createChequeredPaint(MileNixColor.textText));

    /**
     * Draws an 8x8 tile with two filled 4x4 squares on the diagonal and leaves the rest
     * transparent. The 4x4 anchor rectangle scales the tile to half size, so each checker square
     * appears as 2x2 pixels.
     */
    private TexturePaint createChequeredPaint(Color c) {
        int s = 4;
        BufferedImage im = new BufferedImage(2 * s, 2 * s, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(c);
        g.fillRect(0, 0, s, s);
        g.fillRect(s, s, s, s);
        g.dispose();
        return new TexturePaint(im, new Rectangle(0, 0, s, s));
    }

    /**
     * Hide or show the moving panel. Animate the change.
     */
    public void setHidden(boolean hidden) {
        // Does nothing when the state is unchanged, so the mouse handler can call this on every
        // mouse event without restarting the animation.
        if (this.hidden != hidden) {
            // Only the top inset stays on screen when hidden. With height 120 and top inset 4,
            // yOffset animates from 0 to 116 over 180 ms.
            final Insets in = getInsets();
            if (hidden) {
                // The flag flips before the animation starts, so calls made during the animation
                // already see the target state.
                this.hidden = true;
                Animator.getInstance().playFor(180, ctrl -> {
                    yOffset = (int) ((getHeight() - in.top) * ctrl.getCurrentTimeNormalized());
                    // Laying out the parent calls setBounds again, which is where yOffset takes
                    // effect. Without a parent there is nothing to move.
                    if (getParent() != null) {
                        getParent().doLayout();
                        repaint();
                    }
                });
            } else {
                this.hidden = false;
                Animator.getInstance().playFor(180, ctrl -> {
                    // The reverse animation runs from the full hidden offset back to 0.
                    yOffset = (int) ((getHeight() - in.top) * (1.0f - ctrl.getCurrentTimeNormalized()));
                    if (getParent() != null) {
                        getParent().doLayout();
                        repaint();
                    }
                });
            }
        }
    }

    /**
     * Construct a moving panel with no content.
     */
    public JMovingPanel() {
        super(new BorderLayout());
        init();
    }

    /**
     * Construct a moving panel with some content.
     *
     * @param comp The content of the moving panel.
     */
    public JMovingPanel(JComponent comp) {
        super(new BorderLayout());
        setContent(comp);
        init();
    }

    /**
     * Sets the content of this panel.
     * @param comp The component that is this panels content.
     */
    public final void setContent(JComponent comp) {
        // Removing everything first keeps the content as the only child, at index 0.
        removeAll();
        add(comp);
    }

    /**
     * Retrieve the content of this panel.
     * @return The component that is this panels content.
     */
    public JComponent getContent() {
        // Content must have been set first; the no-argument constructor leaves the panel empty.
        return (JComponent) getComponent(0);
    }

    /**
     * The current y-offset for the panel. Used when moving the panel up and down.
     */
    private int yOffset = 0;

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Every layout pass shifts the panel down by yOffset, so layout managers never need to
        // know about the slide.
        super.setBounds(x, y + yOffset, width, height);
    }

    /**
     * When this component first gets to be painted we also start the autohide timer.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Runs only on the first paint. After 3 seconds the handler is installed and applied once.
        // It hides the panel when the pointer, in parent coordinates, is above the panel's current
        // top edge.
        if (mouseChecker == null) {
            mouseChecker = scheduledExecutor.schedule(() -> SwingUtilities.invokeLater(() -> {
                visibilityHandler = p -> setHidden(p.y < getY());

                final PointerInfo pi = MouseInfo.getPointerInfo();
                Point point = pi.getLocation();
                SwingUtilities.convertPointFromScreen(point, getParent());
                visibilityHandler.accept(point);
            }), 3000, TimeUnit.MILLISECONDS);
            // The delayed task still runs; the worker thread ends once it has run.
            scheduledExecutor.shutdown();

            // Make sure we show the right thumbnail when starting review mode. 
            JThumbnailStrip thumbStrip = (JThumbnailStrip) ((JScrollPane) getContent()).getViewport().getView();
            // Assumes the content is a scroll pane whose view is a JThumbnailStrip.
            MileNixObject focused = thumbStrip.selectionModel.getFocusedObject();
            if (focused != null) {
                thumbStrip.scrollRectToVisible(focused.getBounds());
            }
        }
    }

    /**
     * Common initialization.
     */
    private void init() {
        // Not opaque, so the closeup grid shows through around the chequered border.
        setOpaque(false);
        setBorder(topBorder);
    }

    /**
     * @param point relative to the component parent.
     */
    void handleVisibility(Point point) {
        // Stays null until the auto hide task has run, so earlier mouse movement is ignored.
        if (visibilityHandler != null) {
            visibilityHandler.accept(point);
        }
    }
}
