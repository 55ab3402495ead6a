package net.milenix.filters;

import java.awt.image.BufferedImage;

/**
 * Gives the image the brown tones of an old photograph: the gray value, with red raised and blue
 * lowered.
 */
public class SepiaFilterPlugin extends AbstractImageFilter {

    private static final int TONE = 20;

    public SepiaFilterPlugin() {
        super("sepia");
    }

    public boolean isPrescale() {
        return false;
    }

    public BufferedImage renderImage(BufferedImage bi) {
        bi = toIntRGB(bi);
        int[] pixels = getPixels(bi);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
            pixels[i] = (p & 0xff000000) | clamp(gray + 2 * TONE) << 16 | clamp(gray + TONE) << 8 | clamp(gray - TONE);
        }
        return setPixels(bi, pixels);
    }
}
