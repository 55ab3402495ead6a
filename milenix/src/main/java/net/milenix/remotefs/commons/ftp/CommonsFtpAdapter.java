/*
 * Implements RemoteFS over plain FTP by delegating each operation to one Apache Commons Net
 * FTPClient that is shared by every call. Port and passive mode are only stored by their setters
 * and take effect when connect runs, while the UTF-8 setting is passed to the client straight
 * away. Most operations turn the client's boolean failure result into a RemoteFSException. Uploads
 * and monitored downloads wrap their streams in counting filters that send the running byte total
 * to the optional progress monitor.
 */
package net.milenix.remotefs.commons.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import net.milenix.remotefs.FtpFile;
import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An adapter to connect to a remote filesystem over the plain FTP protocol, backed
 * by the Apache Commons Net FTPClient.
 *
 */
public class CommonsFtpAdapter implements RemoteFS {

    /**
     * The single client holds the control connection and working directory for all calls;
     * subclasses supply their own client, such as an FTPS one, through the protected constructor.
     */
    private final FTPClient client;

    protected int port;
    protected boolean forceUTF8;
    protected boolean passive;

    protected RemoteFSProgressMonitor monitor;

    public CommonsFtpAdapter() {
        this(new FTPClient());
    }

    /**
     * The port starts as the supplied client's default port, so each client type gets its own
     * default until setPort overrides it.
     */
    protected CommonsFtpAdapter(FTPClient client) {
        this.client = client;
        this.port = client.getDefaultPort();
    }

    protected FTPClient getClient() {
        return client;
    }

    /**
     * Only read inside connect, so a change made while connected applies to the next connection.
     */
    @Override
    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    @Override
    public int getPort() throws RemoteFSException {
        return port;
    }

    /**
     * True sets the control encoding to UTF-8; false asks the client to detect UTF-8 support on
     * its own.
     */
    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        this.forceUTF8 = force;
        if (this.forceUTF8) {
            client.setControlEncoding("UTF-8");
        } else {
            client.setAutodetectUTF8(true);
        }
    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return this.forceUTF8;
    }

    /**
     * Stored only; connect applies it after a successful login.
     */
    @Override
    public void setPassiveMode(boolean passive) throws RemoteFSException {
        this.passive = passive;
    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return this.passive;
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        return client.printWorkingDirectory();
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        boolean success = client.changeWorkingDirectory(directory);
        if (!success) {
            throw new RemoteFSException("Couldn't change to directory " + directory);
        }
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        boolean success = client.changeToParentDirectory();
        if (!success) {
            throw new RemoteFSException("Couldn't change to parent directory ");
        }
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        boolean success = client.makeDirectory(name);
        if (!success) {
            throw new RemoteFSException("Couldn't create directory " + name);
        }
    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        boolean success = client.removeDirectory(name);
        if (!success) {
            throw new RemoteFSException("Couldn't remove directory " + name);
        }
    }

    /**
     * Steps run in order: open the socket on the stored port, log in, pick the data connection
     * mode, then switch to binary type so files are sent byte for byte without line-ending
     * conversion. A rejected login throws with the server's reply text.
     */
    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        client.connect(server, port);
        boolean result = client.login(user, password);
        if (!result) {
            throw new RemoteFSException("Login failed: " + client.getReplyString());
        }
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
        client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * Closes the socket without sending an abort, unlike disconnect.
     */
    @Override
    public void abortConnect() throws RemoteFSException, IOException {
        client.disconnect();
    }

    /**
     * Abort cancels any running transfer first; the finally block still closes the socket if the
     * abort throws.
     */
    @Override
    public void disconnect() throws IOException, RemoteFSException {
        try {
            client.abort();
        } finally {
            client.disconnect();
        }
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return client.isConnected();
    }

    /**
     * Lists the current remote directory; each entry's timestamp is taken from its Instant and
     * converted to a Date in milliseconds.
     */
    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        FTPFile[] files = client.listFiles();

        return Arrays.stream(files)
                .map(ftpFile -> new FtpFile(ftpFile.getName(), ftpFile.getSize(), new Date(ftpFile.getTimestampInstant().toEpochMilli()), ftpFile.isDirectory(), ftpFile.isSymbolicLink()))
                .toArray(RemoteFile[]::new);
    }

    /**
     * Same listing for a named directory, but the timestamp comes from the entry's Calendar.
     */
    @Override
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        FTPFile[] files = client.listFiles(dir);

        return Arrays.stream(files)
                .map(f -> new FtpFile(f.getName(), f.getSize(), f.getTimestamp().getTime(), f.isDirectory(), f.isSymbolicLink()))
                .toArray(RemoteFile[]::new);
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        client.noop();
    }

    /**
     * Stores the file under its base name in the current remote directory; try-with-resources
     * closes the local file even when the store fails.
     */
    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        try (InputStream input = new CountingInputStream(new FileInputStream(file))) {
            boolean success = client.storeFile(file.getName(), input);
            if (!success) {
                throw new RemoteFSException("Couldn't put " + file + ": " + client.getReplyString());
            }
        }
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        try (InputStream input = new CountingInputStream(new FileInputStream(file))) {
            boolean success = client.storeFile(path, input);
            if (!success) {
                throw new RemoteFSException("Couldn't put " + path + ": " + client.getReplyString());
            }
        }
    }

    /**
     * The caller's stream is wrapped for progress reporting but is not closed here.
     */
    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        boolean success = client.storeFile(path, new CountingInputStream(in));
        if (!success) {
            throw new RemoteFSException("Couldn't put " + path);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        boolean success = client.retrieveFile(path, new CountingOutputStream(out));
        if (!success) {
            throw new RemoteFSException("Couldn't get " + path);
        }
    }

    /**
     * Writes straight to the caller's stream, so no progress is reported.
     */
    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        boolean success = client.retrieveFile(path, out);
        if (!success) {
            throw new RemoteFSException("Couldn't get " + path);
        }
    }

    /**
     * Any failed delete is reported as a missing file, whatever the server's reason was.
     */
    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        boolean success = client.deleteFile(filename);
        if (!success) {
            throw new RemoteFSException("No such file: " + filename);
        }
    }

    @Override
    public void rename(String from, String to) throws IOException, RemoteFSException {
        boolean success = client.rename(from, to);
        if (!success) {
            throw new RemoteFSException("Error renaming " + from + " to " + to);
        }
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        // Sends SIZE; only the reply code is used
        long size = client.size(path);
        // A 2xx reply, such as 213 with a size, gives true; an error reply such as 550 gives
        // false.
        int reply = client.getReplyCode();
        return FTPReply.isPositiveCompletion(reply);
    }

    /**
     * Probes with a working-directory change and, if it succeeds, changes back to the saved
     * directory so the caller's current directory stays the same. After a failed change no return
     * step is needed.
     */
    @Override
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        String initDir = client.printWorkingDirectory();
        boolean res = client.changeWorkingDirectory(path);
        if (res) {
            client.changeWorkingDirectory(initDir);
        }
        return res;
    }

    /**
     * Wraps the caller's stream in get so that downloaded bytes reach the progress monitor.
     */
    private class CountingOutputStream extends FilterOutputStream {

        private long bytesTransferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            super.write(b, off, len);
            bytesTransferred += len;
            reportProgress(bytesTransferred);
        }

        @Override
        public void write(int b) throws IOException {
            super.write(b);
            bytesTransferred++;
            reportProgress(bytesTransferred);
        }
    }

    /**
     * Wraps upload sources so that each read passes its running total to the monitor.
     */
    private class CountingInputStream extends FilterInputStream {

        private long bytesTransferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            // The end-of-stream marker of -1 is not counted, so the total matches only the bytes
            // actually read; for example, reads of 4096 and then 100 bytes report 4096 and then
            // 4196.
            if (read != -1) {
                bytesTransferred += read;
                reportProgress(bytesTransferred);
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            int res = super.read();
            if (res != -1) {
                bytesTransferred++;
                reportProgress(bytesTransferred);
            }
            return res;
        }
    }

    /**
     * Progress is dropped when no monitor is set; the value passed is the total so far for the
     * current stream, not the size of the last chunk.
     */
    private void reportProgress(long bytesTransferred) {
        if (monitor != null) {
            monitor.bytesTransferred(bytesTransferred);
        }
    }
}
