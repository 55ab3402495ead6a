package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Changes brightness, contrast and saturation, each from -100 to 100, 0 leaving the image as it
 * is.
 */
public class ColorAdjustmentFilterPlugin extends AbstractImageFilter {

    private int brightness, contrast, saturation;

    public ColorAdjustmentFilterPlugin() {
        super("colorAdjustment");
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public boolean isPrescale() {
        return false;
    }

    @Override
    protected void addControls(JPanel panel) {
        addSlider(panel, "brightness", -100, 100, brightness, v -> brightness = v);
        addSlider(panel, "contrast", -100, 100, contrast, v -> contrast = v);
        addSlider(panel, "saturation", -100, 100, saturation, v -> saturation = v);
    }

    public BufferedImage renderImage(BufferedImage bi) {
        bi = applyBrightnessAndContrast(toIntRGB(bi), brightness, contrast);
        // The support's factor turns gray at 1 and saturates below 0
        return setPixels(bi, applySaturation(getPixels(bi), -saturation / 100.0));
    }
}
