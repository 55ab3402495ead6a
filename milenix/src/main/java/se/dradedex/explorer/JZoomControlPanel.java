/*
 * Builds a small navigator: a JZoomBackgroundPanel showing the image with its view rectangle,
 * above a row holding a zoom-out button, a 0 to 100 slider and a zoom-to-full button. The image
 * panel reads the four weights back from this panel during each paint, so callers set the weights
 * and then call repaintControlPanel. User input is not acted on here; it becomes property change
 * events on this panel: zoomToMin, zoomToMax, zoomBySteps with the wheel rotation, zoomByPercent
 * with the slider value, and moveViewportFromCP with a drag delta. The image panel starts hidden
 * until setImageVisible(true) is called.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;

/**
 * <code>JZoomControlPanel</code> displays an image in a miniature panel. It also lets the user navigate
 * and zoom the view, reporting changes as property change events.
 */
public class JZoomControlPanel extends JPanel implements ChangeListener {

    private static final Dimension PREFERRED_SIZE = new Dimension(120, 100);

    private static final int CORNER_RADIUS = 10;

    /**
     * Offset added to every pressed and dragged point; at zero the points stay unchanged.
     */
    private static final int MOUSE_POINT_CORRECTION = 0;

    private final JZoomBackgroundPanel imagePanel = new JZoomBackgroundPanel(this);

    private final JSlider zoomSlider = new JSlider(0,100,0);
    private final JButton zoomMin = new JPlainButton(Icons.small("contract"));
    private final JButton zoomMax = new JPlainButton(Icons.small("1to1"));

    /**
     * Centre of the view as a fraction of the image width; weightY is the same for the height.
     */
    private float weightX = .5f;

    private float weightY = .5f;

    /**
     * Size of the view as a fraction of the image size; 1 means the whole width is in view.
     */
    private float weightWidth = 1;

    private float weightHeight = 1;

    /**
     * True only between a press that lands inside the view rectangle and the next release.
     */
    private boolean movingAllowed = false;

    /**
     * Last mouse point of a drag, in image panel coordinates; each drag event reports the movement
     * since this point.
     */
    private Point plantPoint;

    /**
     * Creates a new instance of JZoomControlPanel
     */
    public JZoomControlPanel() {
        init();
    }

    public float getWeightX() {
        return weightX;
    }

    public float getWeightY() {
        return weightY;
    }

    public float getWeightWidth() {
        return weightWidth;
    }

    public float getWeightHeight() {
        return weightHeight;
    }

    /**
     * The weight setters only store the value; nothing is redrawn until repaintControlPanel or
     * another repaint.
     */
    public void setWeightX(float weightX) {
        this.weightX = weightX;
    }

    public void setWeightY(float weightY) {
        this.weightY = weightY;
    }

    public void setWeightWidth(float weightWidth) {
        this.weightWidth = weightWidth;
    }

    public void setWeightHeight(float weightHeight) {
        this.weightHeight = weightHeight;
    }

    public void setImage(BufferedImage img) {
        imagePanel.setImage(img);
    }
    
    public void setBackgroundColor(Color color){
        imagePanel.setBackground(color);
    }

    public JZoomBackgroundPanel getImagePanel() {
        return imagePanel;
    }

    public boolean isImageVisible() {
        return imagePanel.isVisible();
    }

    public void setImageVisible(boolean visible) {
        imagePanel.setVisible(visible);
        validate();
    }

    private void init() {
        setLayout(new BorderLayout());
        // The right and bottom insets are 8 px larger than the left and top ones, matching the
        // rounded background, which stops 8 px short of those edges.
        setBorder(BorderFactory.createEmptyBorder(10, 10, 18, 18));
        setOpaque(false);

        setBackground(new Color(64,64,64,127));

        Dimension pref = zoomSlider.getPreferredSize();
        pref.width = 100;
        zoomSlider.setPreferredSize(pref);
        zoomSlider.setOpaque(false);

        imagePanel.setPreferredSize(PREFERRED_SIZE);
        imagePanel.setOpaque(false);

        zoomMin.setFocusable(false);
        zoomMax.setFocusable(false);

        zoomMin.setPreferredSize(new Dimension(18,18));
        zoomMax.setPreferredSize(new Dimension(18,18));

        JPanel buttonPanel = new JPanel(new RiverLayout(0,0));
        buttonPanel.setOpaque(false);

        buttonPanel.add(zoomMin);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add("hfill",zoomSlider);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(zoomMax);

        add(buttonPanel, BorderLayout.PAGE_END);
        add(imagePanel, BorderLayout.CENTER);

        initListeners();

        // setImageVisible also calls validate, so the layout drops the hidden image panel's space.
        setImageVisible(false);
    }

    @Override
    protected void paintComponent(Graphics g2d) {
        // Works on a copy so the rendering hints and colour do not carry over into the superclass
        // or child painting.
        Graphics2D g = (Graphics2D) g2d.create();

        g.setColor(getBackground());
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillRoundRect(0, 0, getWidth() - 8, getHeight() - 8, CORNER_RADIUS, CORNER_RADIUS);

        g.dispose();

        // With opaque set to false, the superclass paint does not fill the panel, so the rounded
        // translucent shape stays visible.
        super.paintComponent(g2d);
    }


    private void initListeners() {
        zoomSlider.addChangeListener(this);
        zoomMin.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                firePropertyChange("zoomToMin",null,null);
            }
        });
        zoomMax.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                firePropertyChange("zoomToMax",null,null);
            }
        });

        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                firePropertyChange("zoomBySteps", null, e.getWheelRotation());
            }

            @Override
            public void mousePressed(MouseEvent e) {
                e.translatePoint(MOUSE_POINT_CORRECTION, MOUSE_POINT_CORRECTION);
                // When the view covers the whole image there is nothing to pan, so movingAllowed
                // keeps its value, which is false after any release.
                if (!imagePanel.getImageBounds().equals(imagePanel.getViewBounds())) {
                    movingAllowed = checkForViewport(e);
                }
                if (movingAllowed) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    plantPoint = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                movingAllowed = false;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                e.translatePoint(MOUSE_POINT_CORRECTION, MOUSE_POINT_CORRECTION);
                if (movingAllowed) {
                    moveViewport(e);
                }
            }
        };

        // Registered on the image panel, so event points are in that panel's coordinates, the same
        // ones viewBounds uses.
        imagePanel.addMouseMotionListener(ma);
        imagePanel.addMouseWheelListener(ma);
        imagePanel.addMouseListener(ma);
    }

    private boolean checkForViewport(MouseEvent e) {
        Rectangle view = imagePanel.getViewBounds();
        Point mousePos = e.getPoint();
        return view.contains(mousePos);
    }

    /**
     * Reports the move since the previous point, not since the press: with plantPoint at 50,30 and
     * the mouse at 53,28 it fires Point 3,-2, then the current point becomes the new plantPoint.
     * The event itself is translated, so mousePos must be read first.
     */
    private void moveViewport(MouseEvent e) {
        Point mousePos = e.getPoint();
        e.translatePoint(-plantPoint.x, -plantPoint.y);
        firePropertyChange("moveViewportFromCP", null, e.getPoint());
        plantPoint = mousePos;
    }

    public void repaintControlPanel() {
        imagePanel.repaint();
    }

    public void updateZoomBar(int percent) {
        // The listener is detached while the value is set, so a programmatic update does not fire
        // zoomByPercent back to the caller.
        zoomSlider.removeChangeListener(this);
        zoomSlider.setValue(percent);
        zoomSlider.addChangeListener(this);
    }

    public void stateChanged(ChangeEvent e) {
        // Fires for every slider change, including intermediate values while the knob is dragged.
        firePropertyChange("zoomByPercent", null, zoomSlider.getValue());
    }
}
