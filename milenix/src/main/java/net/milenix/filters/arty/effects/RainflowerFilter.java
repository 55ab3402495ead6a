/*
 * Produces a darker, contrasty look. The pixels pass through five-point tone curves, and a
 * grayscale copy of the result is overlay-blended back at 70 percent. Brightness, contrast and
 * saturation are adjusted last. The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

/**
 * implements an effect similar to Instagram 'Brannan' filter, but darker
 */
public class RainflowerFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Rainflower";
    }

    @Override
    public String getDescription() {
        return "effect like the Brannin filter in Instagram, but darker";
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

        // The first row maps 31 to 0 and 223 to 255, which clips both ends of that row. The other
        // rows lift 15 to 31 and 223 to 239. The midpoint 127 stays fixed in every row.
        double[][] colorsOut = {
                {0, 0, 127, 255, 255},
                {0, 31, 127, 239, 255},
                {0, 31, 127, 239, 255}
        };

        pixels = applyColorCurves(pixels, colorsIn, colorsOut);
        // The pixels are written back before getGrayScale, so the gray copy reflects the curved
        // colors.
        temp = setPixels(temp, pixels);

        // get grayscale version
        BufferedImage gray = getGrayScale(temp);

        Graphics2D g2 = temp.createGraphics();
        g2.drawImage(temp, 0, 0, null);

        // blend using overlay
        g2.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.7f));
        g2.drawImage(gray, 0, 0, temp.getWidth(), temp.getHeight(), null);
        g2.dispose();

        temp = applyBrightnessAndContrast(temp, -10, 20);

        pixels = getPixels(temp);
        pixels = applySaturation(pixels, 0.25f);
        temp = setPixels(temp, pixels);

        return temp;
    }
}
