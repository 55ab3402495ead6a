/*
 * Event object whose source is the RemoteFSBean whose disk-space-affecting call triggered it,
 * letting listeners read that bean's server name.
 */
package net.milenix.remotefs;

import java.util.EventObject;

/**
 * DiskSpaceEvent is fired by the {@link RemoteFSBean} when it thinks an operation on the
 * server should affect the free space. This is experimental
 * <p>
 * Some operations of the {@link RemoteFSBean} are marked with the @AffectsDiskSpace annotation.
 * When such an operation is called, this event is delay fired after a certain time if no other AffectsDiskSpace
 * operations have been performed in the meantime.
 */

public class DiskSpaceEvent extends EventObject {

    public DiskSpaceEvent(RemoteFSBean source) {
        super(source);
    }

    /***
     * @return the server tied to the RemoteFSBean source.
     */
    public String getServerName() {
        // The cast always holds because the only constructor accepts a RemoteFSBean as the source.
        return ((RemoteFSBean) getSource()).getServer();
    }
}
