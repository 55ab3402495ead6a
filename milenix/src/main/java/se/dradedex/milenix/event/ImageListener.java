/*
 * Callback that receives a new BufferedImage each time an image is updated.
 */
package se.dradedex.milenix.event;

import java.awt.image.BufferedImage;

public interface ImageListener {
  
  public void imageUpdated(BufferedImage image);
}
