/*
 * Builds a 256-entry table from the gamma setting, then maps the red, green and blue byte of every
 * pixel through it while keeping alpha. The slider stores hundredths, so positions 20 to 300 give
 * gamma 0.2 to 3.0.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Gamma correction: each channel becomes 255 * (value / 255) ^ (1 / gamma), so a gamma above 1
 * lightens the middle tones and one below 1 darkens them.
 */
public class GammaFilterPlugin extends AbstractImageFilter {

    private double gamma = 1;

    public GammaFilterPlugin() {
        super("gamma");
    }

    public double getGamma() {
        return gamma;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public boolean isPrescale() {
        return false;
    }

    @Override
    protected void addControls(JPanel panel) {
        addSlider(panel, "gamma", 20, 300, (int) Math.round(gamma * 100), v -> gamma = v / 100.0);
    }

    public BufferedImage renderImage(BufferedImage bi) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            // Example: with gamma 2, entry 64 is 255 * sqrt(64 / 255), about 127.8, before clamp
            // turns it into an int.
            table[i] = clamp(255 * Math.pow(i / 255.0, 1 / gamma));
        }
        bi = toIntRGB(bi);
        int[] pixels = getPixels(bi);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000) | table[(p >> 16) & 0xff] << 16 | table[(p >> 8) & 0xff] << 8 | table[p & 0xff];
        }
        return setPixels(bi, pixels);
    }
}
