/*
 * Builds a warm, bordered look in stages. Brightness and contrast are adjusted on the ARGB copy,
 * saturation is raised on its pixels, and the result of adjustBorder becomes the drawing target.
 * Two layers of the same cream color are then painted onto that target with BlendComposite: first
 * a full-strength multiply, then a 30 percent overlay. The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

// Implements a effect similar to the "Instagram Early Bird" filter
public class PinkFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Pink";
    }

    @Override
    public String getDescription() {
        return "effect like the Early Bird filter in Instagram";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {

        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);

        temp = applyBrightnessAndContrast(temp, -5, 10);

        int[] pixels = getPixels(temp);
        pixels = applySaturation(pixels, 0.25f);
        temp = setPixels(temp, pixels);

        BufferedImage dstImg = adjustBorder(temp);

        // The layer copies temp's size and type, so drawing it at the origin, scaled to temp's
        // size, covers the target one to one.
        BufferedImage multiplyLayer = new BufferedImage(temp.getWidth(), temp.getHeight(), temp.getType() );
        Graphics2D gt = multiplyLayer.createGraphics();
        gt.setColor(new Color(250, 245, 215));
        gt.fill(new Rectangle(0, 0, bi.getWidth(), temp.getHeight()));
        gt.dispose();
        Graphics2D gdst = dstImg.createGraphics();

        // Multiply at opacity 1.0 darkens every pixel toward the cream color, so white areas
        // become exactly that cream.
        gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.MULTIPLY, 1.f ) );
        gdst.drawImage(multiplyLayer, 0, 0, temp.getWidth(), temp.getHeight(), null);

        BufferedImage overlayLayer = new BufferedImage(temp.getWidth(), temp.getHeight(), temp.getType() );
        Graphics2D g2 = overlayLayer.createGraphics();
        g2.setColor(new Color(250, 245, 215));
        g2.fill(new Rectangle(0, 0, temp.getWidth(), temp.getHeight()));
        g2.dispose();

        // The composite is swapped on the same graphics context, so this second draw stacks on top
        // of the multiply result.
        gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.3f ) );
        gdst.drawImage(overlayLayer, 0, 0, temp.getWidth(), temp.getHeight(), null);
        gdst.dispose();
        return dstImg;
    }
}
