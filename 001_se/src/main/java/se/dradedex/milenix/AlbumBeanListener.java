package se.dradedex.milenix;

import java.io.File;
import java.util.EventListener;

/**
 * Listener for image processing events of an album.
 */
public interface AlbumBeanListener extends EventListener {
  
  /**
   * A file has started to be processed.
   */
  void imageProcessingStarted(AlbumBeanEvent event);
  
  /**
   * A file has been successfully processed.
   */
  void imageProcessingFinished(AlbumBeanEvent event);
  
  /**
   * Some error occured.
   */
  void errorOccured(Exception ex, File file);
}
