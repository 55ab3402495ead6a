/*
 * Shows the model's horizontal and vertical alignment as one highlighted cell in a three-by-three
 * grid, and lets the user change it in two ways. Pressing or dragging on the grid maps the pointer
 * to a cell. The inner OSDSupport listens on an attached display and lets the user drag the text
 * itself, mapping its new centre to a third of the scaled image. Both paths write the shared model
 * only when the pair of alignments changes, then repaint this grid.
 */
package net.milenix.filters.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import net.milenix.filters.Aligneable;
import net.milenix.filters.Alignment;
import net.milenix.filters.Bounded;
import net.milenix.filters.HasOSDControls;
import net.milenix.filters.VerticalAlignment;

import se.dradedex.component.JBackgroundPanel;
import se.dradedex.milenix.MileNixColor;

/**
 * <p>JAlignment Selector is a custom component with a small 3x3 grid, where to place a logotext</p>
 */
public class JAlignmentSelector extends JComponent implements HasOSDControls  {

    /**
     * With the 2-pixel empty border set in init, a component laid out at this size has a 38-by-38
     * grid area.
     */
    public static final int SIZE = 42;
    public static final int LINE_THICKNESS = 1;
    public static final int BUTTON_BORDER = 1;
    public static final int RADIUS = 5;
    /**
     * Read by painting and written by both the grid and the display drag, so all views share one
     * alignment pair.
     */
    protected Aligneable model;
    private final Color buttonColor = new Color(0, 180, 0);
    /**
     * One drag helper per selector; it keeps the pointer and hover state between mouse events on
     * the display.
     */
    private final OSDSupport osdSupport = new OSDSupport();

    public JAlignmentSelector( Aligneable model) {
        this.model = model;
        init();
    }

    /**
     * Press and drag both go to handleMouseEvent, so the highlighted cell follows the pointer
     * while the button is held.
     */
    private void init() {
        setPreferredSize(new Dimension(SIZE, SIZE));
        setForeground(MileNixColor.controlShadow);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouseEvent(e);
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                handleMouseEvent(e);
            }
        });
    }

    private void handleMouseEvent(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        int cw = getWidth();
        int ch = getHeight();
        Insets in = getInsets();
        int width = cw - in.left - in.right;
        int height = ch - in.top - in.bottom;
        // Integer division picks the column: with width 38 and left inset 2, a press at x=20 gives
        // (3*18)/38 = 1, the middle column.
        int xIndex = (3 * (e.getX()-in.left)) / (width);
        // A drag can leave the component and give a negative index or one past the end, so the
        // index is clamped to the enum's range.
        xIndex = ensureBounded(xIndex, Alignment.values());
        int yIndex = (3 * (e.getY()-in.top)) / (height);
        yIndex = ensureBounded(yIndex, VerticalAlignment.values());
        Alignment align = Alignment.values()[xIndex];
        VerticalAlignment vAlign = VerticalAlignment.values()[yIndex];
        Alignment oldAlign = model.getAlign();
        VerticalAlignment oldVAlign = model.getValign();
        // Writes and repaints only on a real change, so a drag within one cell does not set the
        // model again.
        if (!(align==oldAlign && vAlign==oldVAlign)) {
            model.setAlign(align);
            model.setValign(vAlign);
            repaint();
        }
    }

    /**
     * Clamps i into 0..length-1 and uses the array only for its length; with three entries, -1
     * becomes 0 and 4 becomes 2.
     */
    private static int ensureBounded(int i, Object[] array) {
        if (i<0) return 0;
        return Math.min(i, array.length-1);
    }

    @Override
    protected void paintComponent(Graphics g2d) {
        Graphics2D g = (Graphics2D)g2d;
        if (!isEnabled()) {
            // An opaque disabled component fills its background first so the dimmed drawing does
            // not show stale pixels.
            if (isOpaque()) {
                g.setColor( getBackground());
                g.fillRect(0,0,getWidth(),getHeight());
            }
            // Everything drawn after this is composited at half opacity, which greys out the whole
            // grid.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        }
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cw = getWidth();
        int ch = getHeight();
        Insets in = getInsets();
        int width = cw - in.left - in.right;
        int height = ch - in.top - in.bottom;
        // Moves the origin to the inner corner so the grid math below works in inset-free
        // coordinates.
        g.translate(in.left, in.top);
        int xIndex = model.getAlign().ordinal();
        int yIndex = model.getValign().ordinal();
        // The cell origin comes from the enum ordinals: at width 38 and ordinal 1, x = 38/3 = 12,
        // then 14 after the offset for the line.
        int x = (width * xIndex)/3;
        int y = (height * yIndex)/3;

        x += (LINE_THICKNESS+1);
        y += (LINE_THICKNESS+1);
        // The button shrinks by the line offset and the border so it sits inside its cell: 12 - 2
        // - 1 = 9 pixels at width 38.
        int butWidth = width/3 - (LINE_THICKNESS+1) - BUTTON_BORDER;
        int butHeight = height/3 - (LINE_THICKNESS+1) - BUTTON_BORDER;

        g.setColor(buttonColor);
        g.fillRoundRect(x, y, butWidth, butHeight, RADIUS, RADIUS);
        g.setColor(getForeground());
        g.setStroke(new BasicStroke(LINE_THICKNESS));
        // The frame and dividers are drawn after the button so the grid lines stay on top of the
        // green fill.
        g.drawRoundRect(0, 0, width, height, RADIUS, RADIUS);
        g.drawLine(width/3, 0, width/3, height);
        g.drawLine(2*width/3, 0, 2*width/3, height);
        g.drawLine(0, height/3, width, height/3);
        g.drawLine(0, 2*height/3, width, 2*height/3);
    }

    /**
     * Attach OSD Controls to Display. The component can optionally be mounted or dismounted
     */
    @Override
    public void attachOSDControls(JBackgroundPanel display) {
        osdSupport.attachOSDControls(display);
    }

    /**
     * Detach the OSD-Controls (from e.g. another display)
     */
    @Override
    public void detachOSDControls(JBackgroundPanel display) {
        osdSupport.detachOSDControls(display);
    }

    /**
     * Mouse listener for an attached display; mouseMoved sets hit when the pointer is over the
     * text, and only then do drags move it.
     */
    private class OSDSupport implements MouseListener, MouseMotionListener {

        /**
         * Set by the last attach and used by every handler; a detach leaves it unchanged.
         */
        JBackgroundPanel display;
        private Point mousePressedLocation;
        private Point textLocation;
        private boolean hit;

        public void attachOSDControls(JBackgroundPanel display) {
            this.display = display;
            display.addMouseListener(this);
            display.addMouseMotionListener(this);
        }

        /**
         * Removes only this helper's listeners; state such as hit is left as it was.
         */
        public void detachOSDControls(JBackgroundPanel display) {
            display.removeMouseListener(this);
            display.removeMouseMotionListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Stores the pointer and the text centre at press time, so each drag offset is
            // measured from the start of the gesture and not from the last event.
            mousePressedLocation = translate(e.getPoint());
            Rectangle tb = ((Bounded) model).getBounds();
            textLocation = new Point(tb.x+tb.width/2, tb.y+tb.height/2);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Ends any drag by clearing hit, so later drags are ignored until the pointer hovers
            // over the text again.
            display.setCursor(Cursor.getDefaultCursor());
            hit = false;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!hit) {
                return;
            }
            Point mouseLocation = translate(e.getPoint());
            Point newLoc = new Point(textLocation);
            newLoc.translate( mouseLocation.x-mousePressedLocation.x, mouseLocation.y-mousePressedLocation.y);
            // The image size is scaled by the same factor as the translated points, so the thirds
            // compare like units.
            Dimension imageDim = display.getImageBounds().getSize();
            double sf = display.getScaleFactor();
            imageDim.width *= sf;
            imageDim.height *= sf;
            // With a scaled width of 300 and a new centre at x=250, the index is 750/300 = 2;
            // centres beyond the image are clamped.
            int xIndex = (3 * (newLoc.x)) / (imageDim.width);
            xIndex = ensureBounded(xIndex, Alignment.values());
            int yIndex = (3 * (newLoc.y)) / (imageDim.height);
            yIndex = ensureBounded(yIndex, VerticalAlignment.values());
            Alignment align = Alignment.values()[xIndex];
            VerticalAlignment vAlign = VerticalAlignment.values()[yIndex];
            Alignment oldAlign = model.getAlign();
            VerticalAlignment oldVAlign = model.getValign();
            if (!(align==oldAlign && vAlign==oldVAlign)) {
                model.setAlign(align);
                model.setValign(vAlign);
                // An unqualified repaint in the inner class repaints the enclosing selector, so
                // the grid shows the new cell.
                repaint();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Hit-tests the text bounds in image coordinates and shows a hand cursor when a drag
            // would move the text.
            Point p = translate(e.getPoint());
            Rectangle textBounds = ((Bounded) model).getBounds();
            hit = textBounds.contains(p);
            display.setCursor(hit ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }

        private Point translate(Point p) {
            // Make point relative to the image bounds and scale it to real image coordinates
            Rectangle ib = display.getImageBounds();
            double sf = display.getScaleFactor();
            // Changes p in place and returns the same object: with image x 10 and factor 2, a
            // point at x=30 becomes 20 and then 40.
            p.translate(-ib.x, -ib.y);
            p.move((int)(p.x*sf), (int)(p.y*sf));
            return p;
        }
    }
}
