package net.milenix.component;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.Platform;

/**
 * A JScrollPane that allows for zooming and custom dragging.
 *
 * By default, mouse wheel scrolling is disabled. Scrolling is
 * implemented differently, using the mouse wheel for zooming and
 * dragging with the mouse button.
 */
@SuppressWarnings("serial")
public class JZoomScrollPane
    extends JScrollPane
{
    public JZoomScrollPane()
    {
        // Scrollbars are never shown; the view is moved only by dragging and zooming.
        super(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Zoom faster per wheel step on Windows
        if (Platform.isWindows()) {
            factor = 5;
        }

        init();
    }

    public JImageComponent getImageComponent()
    {
        return (JImageComponent) getViewport().getView();
    }

    private void init()
    {
        setViewportView(new JImageComponent());
        // Wheel events are used for zooming, so the default wheel scrolling is turned off.
        setWheelScrollingEnabled(false);
        initListeners();
    }

    /**
     * Initialize listener for dragging
     */
    private void initListeners()
    {
        MouseAdapter ma = new MouseAdapter() {
            private Point plantPoint;

            public void mouseWheelMoved(MouseWheelEvent e) {
                zoomBySteps(e);
            }

            public void mousePressed(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                plantPoint = e.getPoint();
            }

            public void mouseReleased(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            public void mouseDragged(MouseEvent e) {
                dragViewport(e);
            }
            
            /**
             * Mouse clicked on image. If shift, alt or meta is held down,
             * toggle between minimum zoom and 1:1.
             */
            public void mouseClicked(MouseEvent e) {
                JImageComponent comp = getImageComponent();
                
                if ((e.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK | MouseEvent.META_DOWN_MASK | MouseEvent.ALT_DOWN_MASK)) != 0) {
                	// Exact comparison is intended: only a zoom of exactly 1:1 toggles back to
                	// minimum zoom; any other level zooms to 1:1 around the click.
                	if (comp.getZoomLevel() == 1.0)
                		comp.zoomToMin();
                	else {
	                    Point clickPos = mousePosRelativeImage(e);
	                    Rectangle boundsBefore = comp.getImageBounds();
	
	                    comp.zoomToOneToOne();
	                    moveViewportRelativeMouse(clickPos, boundsBefore);
                	}
                }
            }

            private void dragViewport(MouseEvent e) {
                // A drag can arrive without a preceding press on this listener; start tracking
                // from the current point so the first delta is zero.
                if (plantPoint == null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    plantPoint = e.getPoint();
                }

                // Calculate how far to move viewport
                Point viewPos = getViewport().getViewPosition();
                Point mousePos = e.getPoint();
                // Shifts the event point by the last drag position so it now holds only the
                // movement since the previous drag event.
                e.translatePoint(-plantPoint.x, -plantPoint.y);
                Point mouseChange = e.getPoint();
                // The plant point is advanced on every drag event, so each call moves the view
                // only by the delta since the last event, not since the press.
                plantPoint = mousePos;
                viewPos.x -= mouseChange.x;
                viewPos.y -= mouseChange.y;
                ensurePositive(viewPos);
                getViewport().setViewPosition(viewPos);
            }
        };

        // Listeners are on the viewport, not the image, so dragging and zooming also work over
        // empty space around the image.
        getViewport().addMouseMotionListener(ma);
        getViewport().addMouseWheelListener(ma);
        getViewport().addMouseListener(ma);
    }

    /**
     * Move viewport
     */
    public void setViewPosition(Point p) {
        ensurePositive(p);
        getViewport().setViewPosition(p);
    }    

    /**
     * Get image Zoom level
     */
    public double getZoomLevel() {
        return getImageComponent().getZoomLevel();
    }

    /**
     * Set zoom and set so view point is in center of view
     */
    public void setZoomLevel(double zoomLevel) {
        JImageComponent comp = getImageComponent();
        Rectangle boundsBefore = comp.getImageBounds();
        comp.setZoomLevel(zoomLevel);

        Rectangle r = getViewport().getViewRect();
        // Uses the centre of the visible area as the fixed point, so the centre stays in place
        // across the zoom change.
        Point clickPos = new Point(r.x + r.width / 2, r.y + r.height / 2);
        moveViewportRelativeMouse(clickPos, boundsBefore);
    }   

    /**
     * Keeps track of previous values in rough manner.
     */
    private DelayEffect filter = new DelayEffect();

    double factor = 20;

    /**
     * Zoom by steps when mouse wheel is scrolled
     */
    public void zoomBySteps(MouseWheelEvent e) {
        JImageComponent comp = getImageComponent();

        Point clickPos = mousePosRelativeImage(e);
        Rectangle boundsBefore = comp.getImageBounds();
        double rotation = filter.get(e.getPreciseWheelRotation());
        // Wheel rotation is negated so rolling forward (negative rotation) zooms in; a larger
        // factor gives smaller steps per notch.
        comp.changeZoomLevel(-rotation / factor);

        /* Calculate how much to move
         *
         * This is easier than for dragging since the point we want to scroll to adjust is given.
         */
        moveViewportRelativeMouse(clickPos, boundsBefore);
    }

	/**
     * Calculate a Point relative to the image from a MouseEvent
     */
    private Point mousePosRelativeImage(MouseEvent e) {
        JImageComponent comp = getImageComponent();
        Rectangle ib = comp.getImageBounds();

        // Mouse coordinates are converted into the image component's space, then the image offset
        // is subtracted so (0,0) is the image's top-left.
        MouseEvent converted = SwingUtilities.convertMouseEvent(this, e, comp);
        Point clickPos = converted.getPoint();
        clickPos.x -= ib.x;
        clickPos.y -= ib.y;
        return clickPos;
    }

    /**
     * Move viewport relative to say that what was under the mouse pointer before should be there now.
     */
    private void moveViewportRelativeMouse(Point clickPos, Rectangle boundsBefore) {
        JImageComponent comp = getImageComponent();
        // Negative positions are clamped to zero both for the input point and for the resulting
        // view position, so the view is never scrolled past the top-left corner.
        ensurePositive(clickPos);
        Point vPos = getViewport().getViewPosition();

        Rectangle boundsAfter = comp.getImageBounds();
        // Ratio of new to old image width, used for both axes; zooming 400 to 600 px wide gives
        // 1.5, so a click 100 px into the image maps to 150.
        float scale = (float) boundsAfter.width / (float) boundsBefore.width;
        Point scaled = new Point(Math.round(clickPos.x * scale), Math.round(clickPos.y * scale));
        // Keeps the click point at the same offset from the viewport edge as before the zoom: new
        // position = scaled point minus the click's distance from the old view position.
        Point newVPos = new Point(
            scaled.x - (clickPos.x - vPos.x),
            scaled.y - (clickPos.y - vPos.y)
            );

        // Move it back when image starts a having offset
        newVPos.x -= boundsBefore.x;
        newVPos.y -= boundsBefore.y;

        ensurePositive(newVPos);
        getViewport().setViewPosition(newVPos);
    }

    /**
     * Fix Point so that it has positive x and y.
     * To be used to avoid scrolling to negative position.
     */
    private static void ensurePositive(Point p)
    {
        if (p.x < 0) p.x = 0;
        if (p.y < 0) p.y = 0;
    }

    /**
     * Class simulating a simple low-pass filter. The function calling out
     * its value will not immediately change to the new value, but rather
     * step towards it gradually.
     */
    private static class DelayEffect
    {
        private double last;

        public double get(double val)
        {
            // Averages the new wheel value with the previous result, so a jump from 0 to 1 reads
            // as 0.5, then 0.75, smoothing bursts of wheel events.
            last = (val + last) / 2;
            return last;
        }
    }
}
