package net.milenix.filters;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * A filter that crops the center of an image to the set size and returns the cropped image.
 * Parts of the size outside the image are ignored.
 */
public class CropFilter implements JAFilter {

    private Dimension bounds;

    public CropFilter() {
    }

    /**
     * Sets the size of the cropped image; null leaves images as they are.
     */
    public void setBounds(Dimension bounds) {
        this.bounds = bounds;
    }

    public Dimension getBounds() {
        return bounds;
    }

    @Override
    public String getName() {
        return "Crop";
    }

    @Override
    public String getDescription() {
        return "Crops the center of an image to a given size";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        if (bounds == null) {
            return bi;
        }
        int width = Math.min(bounds.width, bi.getWidth());
        int height = Math.min(bounds.height, bi.getHeight());
        if (width <= 0 || height <= 0 || (width == bi.getWidth() && height == bi.getHeight())) {
            return bi;
        }
        return bi.getSubimage((bi.getWidth() - width) / 2, (bi.getHeight() - height) / 2, width, height);
    }
}
