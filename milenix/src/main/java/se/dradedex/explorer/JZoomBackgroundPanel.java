/*
 * Paints an image scaled down to fit inside the panel's insets and centred in the panel, in one of
 * two modes chosen by the constructor. Without a control panel it draws the image and paints the
 * border around the image rather than around the panel. With a JZoomControlPanel it reads that
 * panel's weights on each paint to place a view rectangle, greys out the image outside that
 * rectangle and outlines it. Fitted bounds and the scale factor are cached and recomputed only on
 * a paint after boundsUpdate has been cleared by setImage or activateAfterScaleCalculations.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class JZoomBackgroundPanel extends JPanel {

    private final JZoomControlPanel zoomControlPanel;

    /**
     * Null in the plain mode; in control mode it holds the last painted view rectangle in this
     * panel's coordinates, taken before the one-pixel outline adjustment.
     */
    private final Rectangle viewBounds;

    private final Rectangle imageBounds;

    /**
     * Ratio of original to displayed size; 1 when the image fits unscaled, 4 when a 400 wide image
     * is shown 100 wide.
     */
    private double scaleFactor = 1;

    /**
     * Last fitted size; null means the bounds and scale factor are stale and the next paint must
     * recompute them.
     */
    private Dimension boundsUpdate = null;
    
    private Image img = null;

    /**
     * Copy of img at the displayed size, used only in control mode and rebuilt whenever the
     * displayed size changes.
     */
    private Image scaledImg = null;

    public JZoomBackgroundPanel() {
        imageBounds = new Rectangle();
        viewBounds = null;

        zoomControlPanel = null;
    }

    public JZoomBackgroundPanel(JZoomControlPanel zoomControlPanel) {
        this.zoomControlPanel = zoomControlPanel;
        viewBounds = new Rectangle();
        imageBounds = new Rectangle();
    }

    public int getImageTopCornerXCoordinate() {
        return imageBounds.x;
    }

    public int getImageTopCornerYCoordinate() {
        return imageBounds.y;
    }

    public Dimension getDisplayableImageSize() {
        return (Dimension) getSize().clone();
    }

    public Rectangle getViewBounds() {
        return viewBounds;
    }

    public Rectangle getImageBounds() {
        return imageBounds;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }
    
    public Image getImage() {
        return img;
    }

    public void setImage(BufferedImage img) {
        boundsUpdate = null;
        this.img = img;
        scaledImg = null;
        repaint();
    }
    
    /**
     * Clears the cached size so the next paint refits the image to the current panel size and
     * recomputes scaleFactor.
     */
    public void activateAfterScaleCalculations() {
        boundsUpdate = null;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        if (img != null) {
            Border border = getBorder();
            if(boundsUpdate == null){
                recalculateBounds();
            }
            int ix = imageBounds.x;
            int iy = imageBounds.y;
            int iw = imageBounds.width;
            int ih = imageBounds.height;

            if (zoomControlPanel != null) { // special for the control panel
                // keep a copy of the image scaled to the displayed size
                if (scaledImg == null || scaledImg.getWidth(null) != iw
                        || scaledImg.getHeight(null) != ih) {
                    Image smaller = createImage(iw, ih);
                    Graphics sg = smaller.getGraphics();
                    sg.drawImage(img, 0, 0, iw, ih, this);
                    sg.dispose();
                    scaledImg = smaller;
                }
                int iwv = (int) (iw * zoomControlPanel.getWeightWidth());
                int ihv = (int) (ih * zoomControlPanel.getWeightHeight());
                int ixv = (int) (iw * zoomControlPanel.getWeightX() - iwv / 2 + ix);
                int iyv = (int) (ih * zoomControlPanel.getWeightY() - ihv / 2 + iy);
                // Only the left and top edges are clamped, and the size is capped at the image
                // size; with iw 100, weightX .5 and weightWidth .4, iwv is 40 and ixv is ix+30.
                if (ixv < ix) ixv = ix;
                if (iyv < iy) iyv = iy;
                if (iwv >= iw) iwv = iw;
                if (ihv >= ih) ihv = ih;

                viewBounds.setBounds(ixv, iyv, iwv, ihv);
                // drawRect covers width+1 pixels, so a rectangle flush with the right or bottom
                // image edge is shrunk by one to keep its outline inside; viewBounds keeps the
                // unshrunk size.
                if (iyv + ihv == iy + ih) ihv--;
                if (ixv + iwv == ix + iw) iwv--;

                g2d.drawImage(scaledImg, ix, iy, null);

                // Grey mask with a transparent hole: the whole image area is filled at half alpha,
                // then the Clear composite erases the view rectangle, shifted into mask
                // coordinates.
                BufferedImage bi = getGraphicsConfiguration().createCompatibleImage(iw, ih,
                        Transparency.TRANSLUCENT);
                Graphics2D big = bi.createGraphics();
                big.setColor(new Color(127, 127, 127, 127));
                big.fillRect(0, 0, iw, ih);
                big.setComposite(AlphaComposite.Clear);
                big.fillRect(ixv - ix, iyv - iy, iwv, ihv);
                big.dispose();
                g2d.drawImage(bi, ix, iy, null);

                g2d.setColor(new Color(255, 255, 255, 192));
                g2d.drawRect(ixv, iyv, iwv, ihv);
            }

            else {
                g2d.drawImage(img, ix, iy, iw, ih, null);

                if (border != null) {
                    // The border is painted around the image rectangle instead of the panel edge.
                    border.paintBorder(this, g, ix, iy, iw, ih);
                }
            }
        }
    }

    private void recalculateBounds() {
        Insets in = getInsets();
        int cw = getWidth();
        int ch = getHeight();
        if (img != null) {
            int iw = img.getWidth(null);
            int ih = img.getHeight(null);

            // The image is fitted to the space left by the insets but centred in the full
            // component size.
            int boundingWidth = cw - in.left - in.right;
            int boundingHeight = ch - in.top - in.bottom;
            boundsUpdate = calcDimension(iw, ih, new Dimension(boundingWidth, boundingHeight));
            iw = boundsUpdate.width;
            ih = boundsUpdate.height;

            int ix = (cw - iw) / 2;
            int iy = (ch - ih) / 2;

            imageBounds.setBounds(ix, iy, iw, ih);
        }
    }

    /**
     * Keeps the size when the image fits; otherwise it divides both sides by the larger overflow
     * ratio, rounding to nearest, and stores that ratio as scaleFactor. For 400x200 in a 100x80
     * box the ratios are 4 and 2.5, giving 100x50 with scaleFactor 4. A bounding dimension of zero
     * gives an infinite ratio and a zero size.
     */
    private Dimension calcDimension(int width, int height, Dimension boundingBox) {
        if (width <= boundingBox.width && height <= boundingBox.height) {
            scaleFactor = 1;
            return new Dimension(width, height);
        } else { // scaling
            double widthScale = (double) width / (double) boundingBox.width;
            double heightScale = (double) height / (double) boundingBox.height;
            double maxScale = Math.max(widthScale, heightScale);
            scaleFactor = maxScale;
            return new Dimension((int) (width / maxScale + .5), (int) (height / maxScale + .5));
        }
    }
}
