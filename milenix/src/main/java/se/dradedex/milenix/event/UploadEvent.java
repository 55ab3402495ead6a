/*
 * Carries one progress report to upload listeners: the directory, a message, and processed and
 * total bytes. It also holds an abort flag that a listener sets and the sender can read back
 * through isAborted.
 */
package se.dradedex.milenix.event;

import java.util.EventObject;

public class UploadEvent extends EventObject
{

    public final String msg;
    public long processedBytes;
    public final long totalBytes;
    public final String directory;
    /**
     * Starts false, and nothing in this class ever resets it once set.
     */
    private boolean abort = false;

    public UploadEvent(Object source, String directory, String msg, long processedBytes,
            long totalBytes)
    {
        super(source);
        this.directory = directory;
        this.msg = msg;
        this.processedBytes = processedBytes;
        this.totalBytes = totalBytes;
    }

    /**
     * Aborts processing
     */
    public void abortProcessing()
    {
        abort = true;
    }

    public boolean isAborted()
    {
        return abort;
    }
}
