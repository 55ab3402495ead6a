package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.util.EventListener;
import java.util.function.Function;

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
  default void errorOccured(Throwable ex, File file) {}

  /**
   * Some error occured while processing an album object. Passes its file on by default.
   */
  default void errorOccured(Throwable ex, AlbumObject ao) { errorOccured(ex, ao.getFile()); }

  default void albumMakingStarted(boolean changes) {}

  default void status(String message) {}

  default void warning(String message) {}

  default void warning(String message, AlbumObject ao) { warning(message); }

  default boolean requestConfirmation(String message, Function<Component, Boolean> showDialog) { return showDialog.apply(null); }

  default void videoProcessingProgress(AlbumBeanEvent event, float progress) {}

  default FolderVisitResult folderProcessingStarted(AlbumObject folder) { return FolderVisitResult.proceed; }

  default FolderVisitResult folderProcessingFinished(AlbumObject folder) { return FolderVisitResult.proceed; }
}
