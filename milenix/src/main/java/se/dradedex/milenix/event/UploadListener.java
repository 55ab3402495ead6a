/*
 * Receives the start, progress and finish events of each file, plus errors tied to a file.
 */
package se.dradedex.milenix.event;

import java.io.File;

public interface UploadListener
{

    public void fileProcessingStarted(UploadEvent e);

    public void fileProcessingFinished(UploadEvent e);

    public void fileProcessingProgress(UploadEvent e);

    public void errorOccured(Throwable t, File file);
}
