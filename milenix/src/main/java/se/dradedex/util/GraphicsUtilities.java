package se.dradedex.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Image size and scaling helpers.
 */
public class GraphicsUtilities {

    private GraphicsUtilities() {
    }

    /**
     * The size of a width x height image shrunk to fit within bounds, keeping its aspect ratio.
     * It never enlarges: an image that already fits keeps its size. For example 4000x3000 within
     * 400x400 gives 400x300.
     */
    public static Dimension fitWithinBounds(int width, int height, Dimension bounds) {
        if (width <= bounds.width && height <= bounds.height) {
            return new Dimension(width, height);
        }
        // Compare width / bounds.width with height / bounds.height without dividing
        if ((long) width * bounds.height >= (long) height * bounds.width) {
            return new Dimension(bounds.width, Math.max(1, (int) Math.round((double) height * bounds.width / width)));
        } else {
            return new Dimension(Math.max(1, (int) Math.round((double) width * bounds.height / height)), bounds.height);
        }
    }

    /**
     * Scales img to width x height with the given interpolation hint. With higherQuality a
     * reduction is done in steps that halve the size at most, which keeps bilinear and bicubic
     * scaling from dropping detail; an enlargement is always done in one step.
     */
    public static BufferedImage getFasterScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
                                                        Object hint, boolean higherQuality) {
        // Custom and indexed images are scaled into plain RGB or ARGB ones
        int type = img.getType() != BufferedImage.TYPE_CUSTOM && img.getType() != BufferedImage.TYPE_BYTE_INDEXED
                && img.getType() != BufferedImage.TYPE_BYTE_BINARY ? img.getType()
                : img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w = img.getWidth();
        int h = img.getHeight();
        boolean stepped = higherQuality && targetWidth < w && targetHeight < h;
        if (!stepped) {
            w = targetWidth;
            h = targetHeight;
        }
        do {
            if (stepped) {
                w = Math.max(w / 2, targetWidth);
                h = Math.max(h / 2, targetHeight);
            }
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(ret, 0, 0, w, h, null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }

    /**
     * A copy of img with its own pixel data.
     */
    public static BufferedImage duplicate(BufferedImage img) {
        ColorModel cm = img.getColorModel();
        return new BufferedImage(cm, img.copyData(null), cm.isAlphaPremultiplied(), null);
    }
}
