/*
 * Medium-quality scaler that casts the input to BufferedImage, so other Image types throw
 * ClassCastException, and scales bilinearly through GraphicsUtilities.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import se.dradedex.util.GraphicsUtilities;

class BetterMediumScaler extends ImageScaler {
  public BufferedImage scale(Image image, int w, int h) {
    return GraphicsUtilities.getFasterScaledInstance((BufferedImage)image,w,h,RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
  }
}
