/*
 * Public interface the proxy implements. It adds filtered listing, reconnect, protocol choice, a
 * connection test and the disk-space tracking switch to RemoteFS. Callers hold this type and never
 * RemoteFSBean, whose constructor is private.
 */
package net.milenix.remotefs;

import java.io.IOException;

import se.dradedex.milenix.TransferProtocol;

/**
 * The extension of the delegate pattern to protect via dynamic proxy against IOExceptions.
 * IOExceptions are treated the same, ie, we don't differentiate between connection problem,
 * authentication problems (wrong user/pw combo) or file errors. RemoteFSException is used to indicate
 * filesystem sematicial errors, ex if we try to create a directory that already exists.
 * <p>
 * Reconnecting is automatically handled by {@link net.milenix.remotefs.RemoteFSBean.RemoteFSHandler}.
 * Note that for dynamic proxy to work, we must
 * define a public interface, hence this class
 */
public interface RemoteFSDelegate extends RemoteFS {

    /**
     * @return a list of RemoteFile's in the current directory and which pass the file filter in param 1
     */
    public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException;

    /**
     * Lists dir, then keeps the entries the filter accepts.
     */
    public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException;

    /**
     * Reconnects with a new RemoteFS and sets dirs to the same state as before.
     */
    public void reconnect() throws RemoteFSException, IOException;

    /**
     * Changing the protocol discards the current connection object; a new one is built on next
     * use.
     */
    void setTransferProtocol(TransferProtocol transferProtocol);

    /**
     * Connects, checks, then disconnects, throwing RemoteFSException if either state check fails.
     */
    void testConnection(String server, String user, String password) throws IOException, RemoteFSException;

    boolean isTrackDiskSpaceUsage();

    void setTrackDiskSpaceUsage(boolean trackDiskSpaceUsage);

}
