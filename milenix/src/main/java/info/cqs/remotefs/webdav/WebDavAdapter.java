/*
 * Adapts WebDavClient to the RemoteFS interface used for FTP-style access. The current directory
 * is kept only in the directory field, so changing it sends nothing to the server. Names are
 * joined under it by resolve before being passed on, and the client then adds its own root path.
 * connect must run before any call that reaches the client. Settings with no WebDAV meaning are
 * ignored by their setters, while their getters and several transfer methods throw
 * UnsupportedOperationException.
 */
package info.cqs.remotefs.webdav;

import info.cqs.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.dradedex.util.IO;

public class WebDavAdapter implements RemoteFS {

    private WebDavClient dav = new WebDavClient();

    /**
     * Current directory relative to the client root; empty means the root itself. setDirectory
     * stores any value as given, without checking it on the server.
     */
    private String directory = "";

    /**
     * Ignored; the port comes from the server string that WebDavClient.connect parses.
     */
    @Override
    public void setPort(int port) {
    }

    @Override
    public int getPort() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setForceUTF8(boolean forceUTF8) {
    }

    @Override
    public boolean isForceUTF8() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPassiveMode(boolean passiveMode) {
    }

    @Override
    public boolean isPassiveMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(String server, String user, String password) throws RemoteFSException {
        dav.connect(server, user, password);
    }

    @Override
    public void disconnect() throws RemoteFSException {
        dav.disconnect();
    }

    @Override
    public boolean isConnected() {
        return dav.isConnected();
    }

    @Override
    public String getDirectory() throws RemoteFSException {
        return directory;
    }

    @Override
    public void setDirectory(String dir) throws RemoteFSException {
        directory = dir;
    }

    @Override
    public void toParentDirectory() throws RemoteFSException {
        // Drops the last segment: "a/b" becomes "a", and "/a" becomes "". A value with no slash,
        // including the empty root, makes it throw.
        int lastSlash = directory.lastIndexOf('/');
        if(lastSlash < 0) throw new RuntimeException("Can't go any higher!");
        directory = directory.substring(0, lastSlash);
    }

    @Override
    public void createDirectory(String name) throws RemoteFSException {
        dav.createDirectory(resolve(name));
    }

    @Override
    public void removeDirectory(String name) throws RemoteFSException {
        dav.deleteDirectory(resolve(name));
    }

    @Override
    public void rename(String from, String to) throws RemoteFSException {
        // Both names are resolved against the same current directory, so a relative target stays
        // in that directory.
        dav.move(resolve(from), resolve(to));
    }

    @Override
    public RemoteFile[] getFiles() throws RemoteFSException {
        throw new UnsupportedOperationException("Use getFiles(String dir)");
    }

    @Override
    public RemoteFile[] getFiles(String dir) throws RemoteFSException {
        String path = resolve(dir);
        // The leading slash and one trailing '.' are removed before listing, so "/docs/." is
        // passed on as "docs/".
        if(path.startsWith("/")) path = path.substring(1);
        if(path.endsWith(".")) path = path.substring(0, path.length() - 1);
        return dav.listFiles(path);
    }

    @Override
    public void putFile(File file) throws RemoteFSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putFile(File file, String path) throws RemoteFSException {
        // The path goes to IO.combinePaths with the current directory even when it starts with
        // '/', rather than through resolve.
        String totalPath = IO.combinePaths(this.directory, path);
        dav.putFile(file, totalPath);
    }

    @Override
    public void removeFile(String filename) throws RemoteFSException {
        dav.deleteFile(resolve(filename));
    }

    /**
     * The monitor is not stored, so no transfer progress is reported.
     */
    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
    }

    @Override
    public void abortConnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean exists(String path) throws RemoteFSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean existsDirectory(String path) throws RemoteFSException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * An absolute path is kept; a relative one is taken under the current directory.
     */
    private String resolve(String path) {
        return path.startsWith("/") ? path : IO.combinePaths(directory, path);
    }
}
