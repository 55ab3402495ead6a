/*
 * Applies a soft, faded look. The ARGB pixels go through tone curves and a small saturation cut
 * and are written back. Brightness drops by 20 and contrast rises by 20, and then adjustBorder
 * runs. The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

// implements an effect like the Lofi filter in Instagram
public class LilyFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Lily";
    }

    @Override
    public String getDescription() {
        return "effect like the Lofi filter in Instagram";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {

        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);

        int[] pixels = getPixels(temp);

        double[][] colorsIn = {
                {0, 63, 191, 255},
                {0, 63, 191, 255},
                {0, 63, 191, 255}
        };

        // The middle row equals the input points, so that row is unchanged at every control point.
        // The first row widens the range and the last row narrows it.
        double[][] colorsOut = {
                {0, 47, 207, 255},
                {0, 63, 191, 255},
                {0, 79, 175, 255}
        };

        pixels = applyColorCurves(pixels, colorsIn, colorsOut);
        pixels = applySaturation(pixels, -0.125f);

        // The pixels must be written back here, because applyBrightnessAndContrast works on the
        // image and not on the array.
        temp = setPixels(temp, pixels);

        temp = applyBrightnessAndContrast(temp, -20, 20);
        adjustBorder(temp);

        return temp;
    }
}
