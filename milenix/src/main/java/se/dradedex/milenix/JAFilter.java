package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Map;

/**
 * Interface for image filters
 *
 */
public interface JAFilter extends Serializable {
  
  /**
   * Returns a description of what the filter does.
   */
  String getDescription();
  
  /**
   * Returns the name of the filter.
   */
  String getName();
  
  /**
   * Processes an image according to map.
   */
  BufferedImage filter(BufferedImage image, Map map);
  
}
