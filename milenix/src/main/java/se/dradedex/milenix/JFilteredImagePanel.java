package se.dradedex.milenix;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.milenix.filters.MileNixFilter;

import se.dradedex.component.JBackgroundPanel;

/**
 * An image panel that shows its image with a list of filters applied. The filters run on a copy of
 * the original image at every paint, so changed filter settings show at the next repaint.
 */
public class JFilteredImagePanel extends JBackgroundPanel {

    /**
     * The image before filtering; subclasses may set it before painting.
     */
    protected Image originalBackgroundImage;
    /**
     * The filters, applied in list order. The list is used as it is, not copied.
     */
    private List<? extends JAFilter> filters = new ArrayList<>();

    public JFilteredImagePanel() {
    }

    public void setFilters(List<? extends JAFilter> filters) {
        this.filters = filters;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        setBackgroundImage(filter(originalBackgroundImage));
        super.paintComponent(g);
    }

    /**
     * Returns a filtered copy of the image, null for null. Disabled filters are skipped.
     */
    private BufferedImage filter(Image im) {
        if (im == null || im.getWidth(null) <= 0 || im.getHeight(null) <= 0) {
            return null;
        }
        // Filters may draw on the image they get, so they get a copy.
        BufferedImage bi = new BufferedImage(im.getWidth(null), im.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        for (JAFilter filter : filters) {
            if (!(filter instanceof MileNixFilter) || ((MileNixFilter) filter).isEnabled()) {
                bi = filter.filter(bi, new HashMap<>());
            }
        }
        return bi;
    }
}
