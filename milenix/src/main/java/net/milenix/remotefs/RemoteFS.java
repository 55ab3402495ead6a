/*
 * Protocol-neutral contract for one remote connection. A caller sets the port, UTF-8 and passive
 * mode, connects with server, user and password, and then moves through the current directory. It
 * can list entries and upload, download, rename or delete by path. A progress monitor, if set,
 * receives transferred byte counts. IOException marks connection or transfer trouble and
 * RemoteFSException marks filesystem errors, which lets RemoteFSBean tell a retryable failure from
 * a semantic one.
 */
package net.milenix.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for remote filesystems. It hides the implementation details of the
 * supported protocols.
 * <p>
 * Note: All IOExceptions are treated the same, ie, we don't differentiate between connection problem,
 * authentication problems (wrong user/pw combo) or file errors. RemoteFSException is used to indicate
 * filesystem sematicial errors,ex if we try to create a directory that already exists.
 * <p>
 * Each instance of RemoteFS represents a single connection. If it needs to be reconnected,
 * a new instance should be created.
 */

public interface RemoteFS {

    /**
     * Connection settings held per instance; RemoteFSBean.reconnect reads them from the old
     * instance and sets them on the new one before connecting.
     */
    void setPort(int port) throws RemoteFSException;

    int getPort() throws RemoteFSException;

    void setForceUTF8(boolean force) throws RemoteFSException;

    boolean isForceUTF8() throws RemoteFSException;

    void setPassiveMode(boolean mode) throws RemoteFSException;

    boolean isPassiveMode() throws RemoteFSException;

    /**
     * Current remote directory as the server reports it; RemoteFSBean keeps its own copy so it can
     * restore the directory after a reconnect.
     */
    public String getDirectory() throws RemoteFSException, IOException;

    /**
     * @param directory to change to
     * @throws RemoteFSException for any filesystem error
     * @throws IOException       for any connection or io error
     */
    public void setDirectory(String directory) throws RemoteFSException, IOException;

    /**
     * Moves one level up; RemoteFSBean mirrors this by cutting its stored path at the last slash.
     */
    void toParentDirectory() throws RemoteFSException, IOException;

    public void createDirectory(String name) throws IOException, RemoteFSException;

    public void removeDirectory(String name) throws IOException, RemoteFSException;

    /**
     * Connects to a server
     *
     * @param server   to connect to
     * @param user     to connect as
     * @param password to use
     */
    public void connect(String server, String user, String password) throws IOException, RemoteFSException;

    /**
     * Abort a connection attempt (thread-safe)
     */
    public void abortConnect() throws RemoteFSException, IOException;

    /**
     * When RemoteFSHandler drops a broken connection before reconnecting, it ignores an
     * IOException thrown here.
     */
    public void disconnect() throws IOException, RemoteFSException;

    public boolean isConnected() throws RemoteFSException;

    /**
     * Get all files in the current directory
     */
    public RemoteFile[] getFiles() throws IOException, RemoteFSException;

    /**
     * for ftp - like a ls command
     *
     * @param dir the "ls" command will list
     */
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException;

    /**
     * RemoteFSBean forwards this without automatic reconnect, so a lost connection surfaces to the
     * caller as an IOException.
     */
    public void noop() throws IOException, RemoteFSException;

    /**
     * Transfers a file-object to the server-folder.
     */
    public void putFile(File file) throws IOException, RemoteFSException;

    /**
     * Transfers a file-object to the server with a specified name (including path on server)
     */
    public void putFile(File file, String path) throws IOException, RemoteFSException;

    /**
     * Transfers an inputstream to the server with a specified name (including path on server)
     */
    public void put(InputStream in, String path) throws IOException, RemoteFSException;

    /**
     * Downloads a file
     */
    public void get(String path, OutputStream out) throws IOException, RemoteFSException;

    /**
     * Downloads a file, without the use of a progress monitor if one exists
     */
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException;

    public void removeFile(String filename) throws IOException, RemoteFSException;

    /**
     * Renames (moves) a file
     */
    public void rename(String from, String to) throws IOException, RemoteFSException;

    /**
     * Declares no exceptions; RemoteFSBean remembers the monitor and attaches it to each new
     * instance on reconnect.
     */
    public void setProgressMonitor(RemoteFSProgressMonitor monitor);

    /**
     * Both checks take a path rather than using the current directory; RemoteFSBean retries them
     * after a reconnect on IOException.
     */
    public boolean exists(String path) throws IOException, RemoteFSException;

    public boolean existsDirectory(String path) throws IOException, RemoteFSException;
}
