/*
 * Applies a faded tone with a border. Tone curves run on the ARGB pixel array. Once the pixels are
 * written back, contrast rises by 20 with no brightness change, and the image returned by
 * adjustBorder is the result. The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

// fuzziness with emphasis on fade tones, with gradient border
public class TulipFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Tulip";
    }

    @Override
    public String getDescription() {
        return "Fuzziness effect, with an emphasis on fade tones, with gradient border";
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
                {0, 191, 255},
                {0, 255},
                {0, 255}
        };
        // The first row raises 191 to 210. The middle row is an identity line, and the last row's
        // 0 to 191 line caps that row at 191.
        double[][] colorsOut = {
                {0, 210, 255},
                {0, 255},
                {0, 191}
        };

        pixels = applyColorCurves(pixels, colorsIn, colorsOut);
        temp = setPixels(temp, pixels);

        temp = applyBrightnessAndContrast(temp, 0, 20);
        temp = adjustBorder(temp);

        return temp;
    }
}
