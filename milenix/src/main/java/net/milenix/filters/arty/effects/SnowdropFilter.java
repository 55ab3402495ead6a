/*
 * Creates a soft glow. The ARGB copy is blurred at strength 40, and a desaturated version of the
 * blur is overlaid onto the blur at 20 percent. That blur is then screen-blended at 75 percent
 * over an unchanged copy of the original in a fresh image. The map overload ignores its map.
 */
package net.milenix.filters.arty.effects;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.jdesktop.swingx.graphics.BlendComposite;

// Implementation that gives a soft glow effect
public class SnowdropFilter extends ArtySupport {

    @Override
    public String getName() {
        return "Snowdrop";
    }

    @Override
    public String getDescription() {
        return "photo gets a soft, glow effect";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map map) {
        return filter(bi);
    }

    @Override
    public BufferedImage filter(BufferedImage bi) {
        BufferedImage temp = convertType(bi, BufferedImage.TYPE_INT_ARGB);
        BufferedImage dstImg = new BufferedImage(temp.getWidth(), temp.getHeight(), temp.getType() );

        // This is called before blurFilter, so the blur below runs at strength 40.
        setBlurStrength(40);
        BufferedImage blurred = blurFilter(temp);
        int[] pixels = getPixels(blurred);
        BufferedImage desaturated = setPixels(blurred, applySaturation(pixels, -0.15f));

        Graphics2D gblurred = blurred.createGraphics();
        gblurred.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.OVERLAY, 0.2f ) );
        gblurred.drawImage(desaturated, 0, 0, temp.getWidth(), temp.getHeight(), null);
        gblurred.dispose();

        Graphics2D gdst = dstImg.createGraphics();
        gdst.drawImage(temp, 0, 0, null);
        // Screen can only lighten: each result channel is 1 - (1 - a)(1 - b), which is at least a.
        // The blurred layer therefore brightens the original and spreads light outward from bright
        // areas.
        gdst.setComposite(BlendComposite.getInstance(BlendComposite.BlendingMode.SCREEN, 0.75f ) );
        gdst.drawImage(blurred, 0, 0, temp.getWidth(), temp.getHeight(), null);
        gdst.dispose();

        return dstImg;
    }
}
