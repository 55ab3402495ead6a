/*
 * Callback that receives byte counts from remote transfers as they progress.
 */
package net.milenix.remotefs;

public interface RemoteFSProgressMonitor {

    public void bytesTransferred(long bytes);

}
