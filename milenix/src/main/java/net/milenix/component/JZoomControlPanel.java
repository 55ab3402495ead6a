/*
 * Builds a translucent rounded overlay that drives the zoom of a JZoomScrollPane through a slider
 * and two buttons. A thumbnail pan control lets the user drag the visible region. Listeners on the
 * viewport and the image component call updateVisuals, which hides the panel for a non-zoomable
 * image and hides the pan control near zero zoom. The slider and the zoom level stay in step both
 * ways, with getValueIsAdjusting deciding the direction so neither update feeds back into the
 * other. The thumbnail is rendered once into cachedThumb and rebuilt only after the image property
 * changes.
 */
package net.milenix.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;
import se.dradedex.util.GraphicsUtilities;

/**
 * An overlay interface to the zoom functionality of a JZoomScrollPane.
 */
public class JZoomControlPanel extends JPanel {

    /**
     * This is the preferred size of the pan control, not of the whole panel.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(120, 100);
    private static final int CORNER_RADIUS = 10;

    private final JZoomScrollPane scrollPane;
    private final JImagePanControl panControl = new JImagePanControl();
    /**
     * Slider positions 0 to 100 stand for zoom levels 0.0 to 1.0 in steps of 0.01.
     */
    private final JSlider zoomSlider = new JSlider(0, 100, 0);
    private final JButton zoomMin = new JPlainButton(Icons.small("contract"));
    private final JButton zoomMax = new JPlainButton(Icons.small("1to1"));

    public JZoomControlPanel(JZoomScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        init();
    }

    @Override
    protected void paintComponent(Graphics g2d) {
        super.paintComponent(g2d);
        // Drawing on a copy keeps the rendering hints and color from leaking into the caller's
        // Graphics.
        Graphics2D g = (Graphics2D) g2d.create();
        g.setColor(getBackground());
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The rounded fill stops 8 px short of the right and bottom edges; with the 18 px border
        // on those sides, the inner margin stays 10 px on every side.
        g.fillRoundRect(0, 0, getWidth() - 8, getHeight() - 8, CORNER_RADIUS, CORNER_RADIUS);
        g.dispose();
    }

    private void init() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 18, 18));
        // The panel is non-opaque because its background color is half transparent and only the
        // rounded rectangle is filled.
        setOpaque(false);
        setBackground(new Color(64, 64, 64, 127));

        zoomMin.setFocusable(false);
        zoomMax.setFocusable(false);
        zoomMin.setPreferredSize(new Dimension(18, 18));
        zoomMax.setPreferredSize(new Dimension(18, 18));

        Dimension pref = zoomSlider.getPreferredSize();
        pref.width = 100;
        zoomSlider.setPreferredSize(pref);
        zoomSlider.setOpaque(false);

        JPanel buttonPanel = new JPanel(new RiverLayout(0, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(zoomMin);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add("hfill", zoomSlider);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(zoomMax);

        add(buttonPanel, BorderLayout.PAGE_END);
        add(panControl, BorderLayout.CENTER);

        panControl.setVisible(false);

        JImageComponent imageComp = scrollPane.getImageComponent();
        scrollPane.getViewport().addChangeListener((ce) -> {
            updateVisuals();
        });
        // Any property change on the image component refreshes visibility, including zoomLevel and
        // image, which also have their own listeners below.
        imageComp.addPropertyChangeListener((pce) -> {
            updateVisuals();
        });
        imageComp.addPropertyChangeListener("zoomLevel", (pce) -> {
            // This is skipped while the slider is adjusting, so the echo of the slider's own zoom
            // change cannot reset it; for example, zoom 0.37 sets the slider to 37. The new value
            // must be a Double for the cast to work.
            if (!zoomSlider.getValueIsAdjusting())
                zoomSlider.setValue((int) (100 * ((double) pce.getNewValue())));
        });
        zoomSlider.addChangeListener((ce) -> {
            // Only adjusting changes reach the scroll pane, such as user drags and the wheel
            // handler; a setValue made while not adjusting, like the one from the zoomLevel
            // listener, is ignored. Slider 55 gives zoom 0.55.
            if (zoomSlider.getValueIsAdjusting())
                scrollPane.setZoomLevel((double) zoomSlider.getValue() / 100);
        });
        imageComp.addPropertyChangeListener("image", (pce) -> {
            // Clearing the cache makes the next paint rebuild the thumbnail from the new image.
            panControl.cachedThumb = null;
            updateVisuals();
        });
        zoomMin.addActionListener((ae) -> {
            scrollPane.setZoomLevel(0);
        });
        zoomMax.addActionListener((ae) -> {
            scrollPane.setZoomLevel(1);
        });
    }

    private void updateVisuals() {
        JImageComponent imageComp = scrollPane.getImageComponent();
        setVisible(imageComp.isZoomeable());
        // The pan control shows only above zoom 0.01; for zoom set through the slider, that means
        // position 2 and up.
        panControl.setVisible(imageComp.getZoomLevel() > 0.01);
        panControl.repaint();
    }

    @Override
    public Dimension getMaximumSize() {
        // Capping the maximum at the preferred size stops layouts that honor maximum sizes from
        // stretching the overlay.
        return getPreferredSize();
    }

    private class JImagePanControl extends JComponent {
        
        private BufferedImage cachedThumb;
        
        public JImagePanControl() {
            setPreferredSize(PREFERRED_SIZE);
            MouseAdapter listener = new MouseAdapter() {
                // This holds the last mouse position during a drag, and is null when no drag
                // started inside the viewport rectangle.
                private Point plantPoint;

                @Override
                public void mousePressed(MouseEvent e) {
                    Rectangle ib = getImageBounds();
                    // The press is translated into thumbnail-image coordinates, the space
                    // getViewportBounds uses, so only presses inside the outlined rectangle start
                    // a drag.
                    Point checkPoint = new Point(e.getPoint().x - ib.x, e.getPoint().y - ib.y);
                    if (getViewportBounds().contains(checkPoint)) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        plantPoint = e.getPoint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    setCursor(Cursor.getDefaultCursor());
                    plantPoint = null;
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (plantPoint != null) {
                        int dx = e.getPoint().x - plantPoint.x;
                        int dy = e.getPoint().y - plantPoint.y;
                        Point viewPos = scrollPane.getViewport().getViewPosition();
                        float scale = getScale();
                        // Thumbnail pixels are scaled to image pixels, and the compound assignment
                        // truncates the sum; for example, x 100 plus dx 3 at scale 20.5 gives 161.
                        viewPos.x += dx * scale;
                        viewPos.y += dy * scale;
                        scrollPane.setViewPosition(viewPos);
                        // Moving the anchor to the current point makes each event move the view by
                        // the delta since the previous event.
                        plantPoint = e.getPoint();
                    }
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent sourceWheelEvent) {
                    // Marking the slider as adjusting lets its change listener forward the value.
                    // Each wheel notch moves one position (0.01 zoom), and rotating toward the
                    // user lowers the zoom.
                    zoomSlider.setValueIsAdjusting(true);
                    zoomSlider.setValue(zoomSlider.getValue() - sourceWheelEvent.getWheelRotation());
                    // Clearing the flag fires one more change event, which the slider listener
                    // ignores because the slider is no longer adjusting.
                    zoomSlider.setValueIsAdjusting(false);
                }
            };
            addMouseListener(listener);
            addMouseMotionListener(listener);
            addMouseWheelListener(listener);
        }

        private float getScale() {
            Dimension compDim = scrollPane.getImageComponent().getImageSize();
            float widthScale = (float) compDim.width / this.getWidth();
            float heightScale = (float) compDim.height / this.getHeight();
            // This is image pixels per thumbnail pixel, taking the larger ratio; for example, a
            // 2400x1200 image in a 120x100 control gives max(20, 12) = 20.
            return Math.max(widthScale, heightScale);
        }

        private Rectangle getViewportBounds() {
            Rectangle viewRect = scrollPane.getViewport().getViewRect();
            Rectangle ib = scrollPane.getImageComponent().getImageBounds();
            // Subtracting the image offset inside the image component turns view coordinates into
            // image coordinates before they are scaled down; for example, view x 600 at scale 20
            // becomes 30.
            viewRect.x -= ib.x;
            viewRect.y -= ib.y;
            return scaleRect(viewRect, 1 / getScale());
        }

        private Rectangle getImageBounds() {
            JImageComponent imageComp = scrollPane.getImageComponent();
            Dimension img = imageComp.getImageSize();
            Dimension bounds = GraphicsUtilities.fitWithinBounds(img.width, img.height, getSize());
            // The fitted image is centered, and the max with 0 keeps the offset from going
            // negative; for example, a 120x60 fit in 120x100 gives ix 0 and iy 20.
            int ix = Math.round(Math.max(getWidth() - bounds.width, 0) / 2f);
            int iy = Math.round(Math.max(getHeight() - bounds.height, 0) / 2f);
            return new Rectangle(ix, iy, bounds.width, bounds.height);
        }

        @Override
        protected void paintComponent(Graphics g2d) {
            super.paintComponent(g2d);
            Graphics2D g = (Graphics2D)g2d.create();
            if (cachedThumb == null)
                createCachedThumb();
            // The thumbnail covers the whole control with the image already placed at the image
            // bounds, so it is drawn at the origin.
            g.drawImage(cachedThumb, 0, 0, null);

            Rectangle ib = getImageBounds();
            // The mask is rebuilt on every paint: a gray translucent layer over the image area,
            // with the viewport rectangle cleared so the visible region shows undimmed.
            BufferedImage mask = getGraphicsConfiguration().createCompatibleImage(ib.width, ib.height, Transparency.TRANSLUCENT);
            Graphics2D maskg = mask.createGraphics();
            maskg.setColor(new Color(127, 127, 127, 127));
            maskg.fillRect(0, 0, ib.width, ib.height); 
            // The Clear composite makes the covered pixels fully transparent instead of painting
            // over them.
            maskg.setComposite(AlphaComposite.Clear);
            Rectangle vr = getViewportBounds();
            maskg.fillRect(vr.x, vr.y, vr.width, vr.height);
            maskg.dispose();
            g.drawImage(mask, ib.x, ib.y, null);

            g.setColor(new Color(255, 255, 255, 192));
            // The viewport rectangle is relative to the image bounds, so it is shifted by ib to
            // outline it in control coordinates.
            g.drawRect(ib.x + vr.x, ib.y + vr.y, vr.width, vr.height);
            g.dispose();
        }
        
        private void createCachedThumb() {
            // The thumbnail is sized to the control at the first paint after a reset, and only the
            // image listener clears it.
            cachedThumb = getGraphicsConfiguration().createCompatibleImage(getWidth(), getHeight(), Transparency.TRANSLUCENT);
            Graphics2D g = cachedThumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            JImageComponent imageComp = scrollPane.getImageComponent();
            Image img = imageComp.getImage();
            Rectangle ib = getImageBounds();
            g.drawImage(img, ib.x, ib.y, ib.width, ib.height, null);
            g.dispose();
        }
    }

    private static Rectangle scaleRect(Rectangle r1, float s) {
        // Each field is rounded on its own; for example, (30, 15, 41, 23) scaled by 0.5 gives (15,
        // 8, 21, 12).
        return new Rectangle(
                Math.round(r1.x * s),
                Math.round(r1.y * s),
                Math.round(r1.width * s),
                Math.round(r1.height * s));
    }

}
