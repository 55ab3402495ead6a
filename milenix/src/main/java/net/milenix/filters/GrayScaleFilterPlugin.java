package net.milenix.filters;

import java.awt.image.BufferedImage;

/**
 * Turns the image gray, through the album effect GrayscaleFilter.
 */
public class GrayScaleFilterPlugin extends AbstractImageFilter {

    public GrayScaleFilterPlugin() {
        super("grayScale");
    }

    public boolean isPrescale() {
        return false;
    }

    public BufferedImage renderImage(BufferedImage bi) {
        return new GrayscaleFilter(true, true, true).filter(bi, null);
    }
}
