/*
 * Software smooth scaler that runs getScaledInstance with SCALE_SMOOTH and draws the result into a
 * new BufferedImage.
 */
package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.image.BufferedImage;

class SmoothScaler extends ImageScaler {

  public BufferedImage scale(Image image, int w, int h) {
    Image scaledInstance = image.getScaledInstance(w,h,Image.SCALE_SMOOTH);
    // createBufferedImage also flushes the intermediate scaled instance once it has been drawn.
    BufferedImage scaled = createBufferedImage(scaledInstance, w, h);
    // Releases the input's cached resources once the copy exists.
    image.flush();
    return scaled;
  }
}
