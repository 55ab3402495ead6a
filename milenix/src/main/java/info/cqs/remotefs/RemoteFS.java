package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;

/**
 * RemoteFS implements communication with remote filesystems.
 *
 */
public interface RemoteFS {

	/**
	 * Sets alternative port for connect (0 for default).
	 *
	 * @param port
	 * @throws RemoteFSException
	 */
	public void setPort(int port) throws RemoteFSException;

	/**
	 * Returns the port that is used for connecting
	 * or 0 if default.
	 *
	 * @throws RemoteFSException
	 */
	public int getPort() throws RemoteFSException;

	/**
	 * Sets whether filenames are encoded in UTF8 or in the specific
	 * encoding of the platform.
	 *
	 * @param force
	 * @throws RemoteFSException
	 */
	public void setForceUTF8(boolean force) throws RemoteFSException;

	/**
	 * Returns true is the encode is forced to UTF8 or the specific encoding
	 * for the platform (if false).
	 *
	 * @return
	 * @throws RemoteFSException
	 */
	public boolean isForceUTF8() throws RemoteFSException;

	/**
	 * Set passive mode for connect.
	 * @param mode 
	 * @throws RemoteFSException 
	 */
	public void setPassiveMode(boolean mode) throws RemoteFSException;

	/**
	 * Is passive mode set for connect.
	 * @return 
	 * @throws RemoteFSException 
	 */
	public boolean isPassiveMode() throws RemoteFSException;

	/**
	 * Returns the current directory in remote filesystem.
	 *
	 * @return
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public String getDirectory() throws RemoteFSException, IOException;

	/**
	 * Change the current directory to given directory.
	 *
	 * @param directory
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void setDirectory(String directory) throws RemoteFSException, IOException;

	/**
	 * Change the current directory to its parent
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void toParentDirectory() throws RemoteFSException, IOException;

	/**
	 * Create a new directory in remote filesystem.
	 *
	 * @param directory
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void createDirectory(String directory) throws IOException, RemoteFSException;

	/**
	 * Remove a directory in remote filesystem.
	 *
	 * @param directory
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void removeDirectory(String directory) throws IOException, RemoteFSException;

	/**
	 * Connects and authorizes to remote filesystem.
	 *
	 * @param server
	 * @param user
	 * @param password
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void connect(String server, String user, String password) throws IOException, RemoteFSException;

	/**
	 * Abort connections.
	 */
	public void abortConnect() throws RemoteFSException, IOException;

	/**
	 * Disconnects from remote filesystem.
	 *
	 * @throws IOException
	 * @throws RemoteFSException
	 */
	public void disconnect() throws IOException, RemoteFSException;

	/**
	 * Test if connection is active.
	 *
	 * @return true if connection is up
	 * @throws RemoteFSException
	 */
	public boolean isConnected() throws RemoteFSException;

	/**
	 * Returns list of files in current directory.
	 *
	 * @return
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public RemoteFile[] getFiles() throws IOException, RemoteFSException;

	/**
	 * Returns list of files in given directory. The directory can be given
	 * as a relative or absolute path. If directory is empty all files from current
	 * directory will be returned.
	 *
	 * @param directory
	 * @return
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public RemoteFile[] getFiles(String directory) throws IOException, RemoteFSException;

	/**
	 * Stores a new or updated file to remote filesystem in the current directory.
	 *
	 * @param file Local file to be stored remotely.
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void putFile(File file) throws IOException, RemoteFSException;

	/**
	 * Stores a new or updated file to the remote filesystem.
	 * @param file Local file to be stored remotely.
	 * @param remoteName New name of the file, a local or absolute path may be prepended.
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void putFile(File file, String remoteName) throws IOException, RemoteFSException;

	/**
	 * Stores from an input stream to remote filesystem with given name.
	 *
	 * @param in Input stream to store
	 * @param remoteName New name of the file, a local or absolute path may be prepended.
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void put(InputStream in, String remoteName) throws IOException, RemoteFSException;

	/**
	 * Returns file from the remote filesystem.
	 * 
	 * @param remoteName Get file from this name/path
	 * @param out write bytes to this stream
	 * @throws IOException
	 * @throws RemoteFSException
	 */
	public void get(String remoteName, OutputStream out) throws IOException, RemoteFSException;

	/**
	 * Retrive a file (like get) but not using the progress monitor.
	 * 
	 * @param remoteName Get file from this name/path
	 * @param out write bytes to this stream
	 * @throws IOException
	 * @throws RemoteFSException
	 */
	public void getUnmonitored(String remoteName, OutputStream out) throws IOException, RemoteFSException;

	/**
	 * Removes a file from the remote filesystem.
	 *
	 * @param remoteName Name of the file to be removed remotely.
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	public void removeFile(String remoteName) throws IOException, RemoteFSException;

	/**
	 * Sets the progress monitor callback for file transfer.
	 * @param monitor the callback object
	 */
	public void setProgressMonitor(RemoteFSProgressMonitor monitor);

	/**
	 * Renames a file in the remote filesystem.
	 * 
	 * @param fromFilename
	 * @param toFilename
	 * @throws IOException
	 * @throws RemoteFSException
	 */
	void rename(String fromFilename, String toFilename) throws IOException, RemoteFSException;

	/**
	 * Tests if a file exists.
	 * 
	 * @param path Path to the file
	 * @return true if the files exists, false if not.
	 * @throws java.io.IOException
	 * @throws RemoteFSException 
	 */
	public boolean exists(String path) throws IOException, RemoteFSException;

	/**
	 * Tests if a path is an existing directory.
	 * 
	 * @param path Path to the directory.
	 * @return true if the files exists, false if not.
	 * @throws java.io.IOException
	 * @throws RemoteFSException 
	 */
	public boolean existsDirectory(String path) throws IOException, RemoteFSException;
}
