package info.cqs.remotefs;

import java.io.IOException;

import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFileFilter;

import se.dradedex.milenix.TransferProtocol;

/**
 * This adds to RemoteFS what RemoteFSBean provides on top: filtered listings, reconnect, protocol
 * choice, connection testing and disk space listeners. RemoteFSBean.createInstance returns its
 * proxy under this type, so only methods declared here or in RemoteFS pass through the handler.
 * reconnect depends on a prior successful connect for its credentials.
 */
public interface RemoteFSDelegate extends RemoteFS {

	/**
	 * Returns files from remote server filtered by given file filter.
	 *
	 * @param filter Specifies which files should be returned.
	 * @return Array if files in current directory
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException;

	/**
	 * Returns files from remote server filtered by given file filter.
	 *
	 * @param filter Specifies which files should be returned.
	 * @return Array if files in specified directory
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public RemoteFile[] getFiles(String directory, RemoteFileFilter filter) throws IOException, RemoteFSException;

	/**
	 * Reconnects to server with the last given server, user and password. Tries
	 * to restore the state to what it was before disconnect (like setting the
	 * directory)
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void reconnect() throws RemoteFSException, IOException;

	/**
	 * Specifies communication protocol.
	 *
	 * @param protocol
	 */
	public void setProtocol(TransferProtocol protocol);

	/**
	 * Tests connectivity to remote server with given server,user and password.
	 *
	 * @param server
	 * @param user
	 * @param password
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void testConnection(String server, String user, String password) throws IOException, RemoteFSException;

	/**
	 * Adds listener that will be notified when disk space is affected.
	 *
	 * @param listener
	 */
	public void addDiskSpaceListener(DiskSpaceListener listener);

	/**
	 * Removes listener so it will no longer be notified when disk space is affected.
	 *
	 * @param listener
	 */
	public void removeDiskSpaceListener(DiskSpaceListener listener);
}
