/*
 * Produces a cross-processed color shift. The image is converted to ARGB ints, reshaped by tone
 * curves, given a small saturation boost and written back. The map overload ignores its map and
 * delegates to the single-argument filter.
 */
package net.milenix.filters.arty.effects;

import java.awt.image.BufferedImage;
import java.util.Map;

/*
Implements a "cross processed" look.
 */
public class CrossProcessedFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Cross Processed";
    }

    @Override
    public String getDescription() {
        return "Gives the image an cross processed color change";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {

        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);

        int[] pixels = getPixels(temp);
        // Each four-point row lines up index by index with the same row of colorsOut. All rows
        // share these input points, so only the output values differ from row to row.
        double[][] colorsIn = {
                {0, 63, 191, 255},
                {0, 63, 191, 255},
                {0, 63, 191, 255}
        };

        double[][] colorsOut = {
                {0, 31, 223, 255},
                {0, 47, 207, 255},
                {0, 95, 159, 255}
        };

        pixels = applyColorCurves(pixels, colorsIn, colorsOut);
        pixels = applySaturation(pixels, 0.05f);
        
        temp = setPixels(temp, pixels);

        return temp;
    }
}
