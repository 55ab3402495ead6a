/*
 * Callbacks for the start, progress and finish of file processing, plus errors reported with their
 * cause and the file involved.
 */
package se.dradedex.milenix.event;

import java.io.File;

public interface TransferListener {
  
  public void fileProcessingStarted(ProgressEvent e);
  
  public void fileProcessingFinished(ProgressEvent e);
  
  public void fileProcessingProgress(ProgressEvent e);

  public void errorOccured(Throwable t, File f);
}
