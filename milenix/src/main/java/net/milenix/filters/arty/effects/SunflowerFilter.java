/*
 * Produces a warm, toned look. A grayscale copy is taken first. The ARGB copy is desaturated by
 * 0.3 and overlay-blended with that gray at 70 percent. Brightness, contrast and saturation are
 * then adjusted into dstImg, and a flat beige layer is overlaid at 30 percent. Finally dstImg is
 * converted to the type of bi, which by then holds the image returned by setPixels. The map
 * overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

/*
Implements an effect like the Brannin filter in Instagram
 */
public class SunflowerFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Sunflower";
    }

    @Override
    public String getDescription() {
        return "effect like the Brannin filter in Instagram";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {

        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);

        // get grayscale version
        BufferedImage gray = getGrayScale(temp);

        int[] pixels = getPixels(temp);
        pixels = applySaturation(pixels, -0.3f);
        bi = setPixels(temp, pixels);

        Graphics2D g2 = temp.createGraphics();
        g2.drawImage(temp, 0, 0, null);

        // blend using overlay
        g2.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.7f));
        g2.drawImage(gray, 0, 0, temp.getWidth(), temp.getHeight(), null);
        g2.dispose();

        BufferedImage dstImg = applyBrightnessAndContrast(temp, -5, 10);
        pixels = getPixels(dstImg);
        pixels = applySaturation(pixels, 0.35f);
        dstImg = setPixels(dstImg, pixels);


        BufferedImage warmLayer = new BufferedImage(temp.getWidth(), temp.getHeight(), temp.getType() );
        g2 = warmLayer.createGraphics();
        // The beige 220, 210, 170 is overlaid at 0.3, which pulls midtones toward a warm tint.
        g2.setColor(new Color(220, 210, 170));
        g2.fill(new Rectangle(0, 0, temp.getWidth(), temp.getHeight()));
        g2.dispose();
        Graphics2D g = dstImg.createGraphics();
        g.drawImage(dstImg, 0, 0, null);
        g.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.3f ) );
        g.drawImage(warmLayer, 0, 0, temp.getWidth(), temp.getHeight(), null);
        g.dispose();

        dstImg = convertType(dstImg, bi.getType());
        return dstImg;
    }
}
