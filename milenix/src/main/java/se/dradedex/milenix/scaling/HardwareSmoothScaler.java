/*
 * Smooth scaler that getScaler returns for "ScaleSmooth" when hardware scaling is requested; it
 * casts to BufferedImage and scales bilinearly through GraphicsUtilities, like the medium scaler.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import se.dradedex.util.GraphicsUtilities;

class HardwareSmoothScaler extends ImageScaler {
  public HardwareSmoothScaler() {
  }
  
  public BufferedImage scale(Image image, int w, int h) {
    return GraphicsUtilities.getFasterScaledInstance((BufferedImage)image,w,h,RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
  }
}
