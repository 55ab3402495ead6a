package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

import se.dradedex.tags.ElementException;

/**
 * This interface represents objects performing the
 * processing that an {@link AlbumBean} should do.
 */
public interface ImageProcessor {

  /**
   * Processes all affected images of some folders
   * @param folderList the folders to process
   */
  void processImages(AlbumBean bean, AlbumBean.Counter counter, File sourceRootDir,
      File destRootDir, AlbumObject[] folderList)
      throws IOException, OperationAbortedException, ElementException;

  /**
   * Processes an image.
   * @param image The image to process
   */
  void processImage(AlbumBean bean, AlbumObject image,
      File destFolder) throws IOException;
}
