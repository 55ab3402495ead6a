/*
 * Gives an aged look. The ARGB copy is reduced to grayscale and lifted in brightness and contrast,
 * then its pixels go through applyRedOnly and a 0.68 saturation change before being written back.
 * The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

//gives your photo colors an old, distressed look
public class DaisyFilter extends ArtySupport {

    private int[] pixels;

    @Override
    public String getName() {
        return "Daisy";
    }

    @Override
    public String getDescription() {
        return "gives your photo colors an old look";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {

        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);
        // From here on the work is on the grayscale copy, so the pixel steps below start from gray
        // values.
        temp = getGrayScale(temp);
        temp = applyBrightnessAndContrast(temp, 20, 15);

        int[] pixels = getPixels(temp);
        pixels = applyRedOnly(pixels);
        pixels = applySaturation(pixels, 0.68f);
        temp = setPixels(temp, pixels);

        return temp;
    }
}
