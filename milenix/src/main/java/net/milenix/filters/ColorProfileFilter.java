package net.milenix.filters;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.util.Map;

import net.milenix.util.Profiler;

import se.dradedex.milenix.JAFilter;

/**
 * A filter that applies the color profile of the image in sRGB. It then returns the converted image.
 */
public class ColorProfileFilter implements JAFilter {

    private static ColorSpace sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    @Override
    public String getName() {
        return "Apply color profile";
    }

    @Override
    public String getDescription() {
        return "Applies the embedded or given color profile of the source image and returns an image that's in the sRGB color space";
    }

    @Override
    public BufferedImage filter(BufferedImage im, Map vars) {
        return filter(im.getColorModel(), im, vars);
    }

    public BufferedImage filter(ColorModel colorModel, BufferedImage im, Map vars) {
        // With no color model, or one already in sRGB, there is nothing to convert, so the input
        // comes back unchanged.
        if (colorModel == null || colorModel.getColorSpace().isCS_sRGB()) {
            return im;
        }
        try (Profiler.Sample sample = Profiler.profile("Color profile filter")) {
            ColorConvertOp colorConvert = new ColorConvertOp(colorModel.getColorSpace(), sRGB, null);
            // The target keeps the source's size and image type, so only the pixel values change. A
            // custom type, as of an image read with an embedded profile, has no constant to reuse, so
            // its pixels go to an RGB image.
            BufferedImage convertedImage = new BufferedImage(im.getWidth(), im.getHeight(),
                    im.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : im.getType());
            try {
                colorConvert.filter(im.getRaster(), convertedImage.getRaster());
                return convertedImage;
            } catch (IllegalArgumentException ex) {
                return im;
            }
        }
    }

}
