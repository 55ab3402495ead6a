/*
 * Produces a red-leaning, contrasty look under the name Cinema. It uses the same five-point curves
 * as the Rainflower effect, then applyRedTouch and a saturation boost on the pixel array. After
 * the write-back, contrast rises by 20 with no brightness change. The map overload ignores its
 * map.
 */
package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

/*
Implements an RedLitho filter.
Emphasis on reds and fade greys
 */
public class RedLithoFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Cinema";
    }

    @Override
    public String getDescription() {
        return "Applies an cinematic look";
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
                {0, 31, 127, 223, 255},
                {0, 15, 127, 223, 255},
                {0, 15, 127, 223, 255}
        };

        double[][] colorsOut = {
                {0, 0, 127, 255, 255},
                {0, 31, 127, 239, 255},
                {0, 31, 127, 239, 255}
        };

        pixels = applyColorCurves(pixels, colorsIn, colorsOut);
        // 3.0f / 4.0f and 3.0f / 8.0f are float divisions that give 0.75 and 0.375. With integer
        // operands both would be 0.
        pixels = applyRedTouch(pixels, 3.0f / 4.0f);
        pixels = applySaturation(pixels, 3.0f / 8.0f);
        temp = setPixels(temp, pixels);
        temp = applyBrightnessAndContrast(temp, 0, 20);

        return temp;
    }
}
