package net.milenix.remotefs;

import java.util.EventListener;

/**
 * DiskSpaceListener listens to the DiskSpaceEvent fired by the {@link RemoteFSBean} when an operation on the server
 * might affect the free space.
 */


public interface DiskSpaceListener extends EventListener {
    /**
     * Is called when an operation on the server might affect the free space.
     */
    public void diskSpaceAffected(DiskSpaceEvent e);
}
