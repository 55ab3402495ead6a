/*
 * Adapts the ftp4j client to the RemoteFS interface, using plain, implicit-TLS or explicit-TLS FTP
 * as chosen by the constructor's protocol. Callers set port, charset and passive mode, then
 * connect, which logs in and switches to binary transfers; every later call delegates to the
 * single client held here. FTPException replies from the server become RemoteFSException; illegal
 * replies, data-transfer failures and, in most calls, illegal states become IOException; aborted
 * transfers become OperationAbortedException. A volatile flag lets abortConnect, called from
 * another thread, make a running connect give up.
 */
package net.milenix.remotefs.ftp4j;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

import net.milenix.remotefs.FtpFile;
import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.TransferProtocol;
import se.dradedex.util.IO;

public class Ftp4jAdapter implements RemoteFS {

	/**
	 * Control-connection charset unless setForceUTF8(true) switches it; isForceUTF8 matches only
	 * the exact name UTF-8.
	 */
	public static final String DEFAULT_ENCODING = "ISO-8859-1";

	private FTPClient ftpClient;

	/**
	 * Held here until connect passes it to the client; getPort asks the client instead of reading
	 * this field.
	 */
	private int port;

	/**
	 * Null until setProgressMonitor installs a listener; each upload or download passes whatever
	 * listener is current when it starts.
	 */
	private FTPDataTransferListener monitor = null;

	/**
	 * Only applied to the client for the two TLS protocols.
	 */
	private int ftpSecurity = FTPClient.SECURITY_FTP; // Plain FTP

	/**
	 * Written by abortConnect, possibly while another thread is blocked in connect, hence
	 * volatile; connect checks it after login and clears it in its finally block, so each attempt
	 * starts unaborted.
	 */
	private volatile boolean abortConnect;

	public Ftp4jAdapter(TransferProtocol protocol) {
		this.ftpClient = new FTPClient();
		// Any other protocol throws before charset or TLS setup.
		switch (protocol) {
			case ftp:
				ftpSecurity = FTPClient.SECURITY_FTP;
				break;
			case ftps:
				ftpSecurity = FTPClient.SECURITY_FTPS;
				break;
			case ftpes:
				ftpSecurity = FTPClient.SECURITY_FTPES;
				break;
			default:
				throw new IllegalArgumentException("Protocol " + protocol + " not supported by ftp4j");
		}
		ftpClient.setCharset(DEFAULT_ENCODING);
		// Plain FTP keeps the client's default security; the TLS modes use the JVM's default SSL
		// socket factory and therefore its default trust settings.
		if (protocol == TransferProtocol.ftps || protocol == TransferProtocol.ftpes) {
			SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			ftpClient.setSSLSocketFactory(sslSocketFactory);
			ftpClient.setSecurity(ftpSecurity);
		}
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public int getPort() {
		return ftpClient.getPort();
	}

	@Override
	public void setForceUTF8(boolean b) {
		if (b) {
			ftpClient.setCharset("UTF-8");
		} else {
			ftpClient.setCharset(DEFAULT_ENCODING);
		}
	}

	@Override
	public boolean isForceUTF8() {
		return "UTF-8".equals(ftpClient.getCharset());
	}

	@Override
	public void setPassiveMode(boolean b) {
		ftpClient.setPassive(b);
	}

	@Override
	public boolean isPassiveMode() {
		return ftpClient.isPassive();
	}

	@Override
	public String getDirectory() throws RemoteFSException, IOException {
		// A client that is not connected or gets a malformed reply gives IOException, a server
		// refusal gives RemoteFSException; most methods below keep this split.
		try {
			return ftpClient.currentDirectory();
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void rename(String from, String to) throws RemoteFSException, IOException {
		try {
			ftpClient.rename(from, to);
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void setDirectory(String directory) throws RemoteFSException, IOException {
		try {
			ftpClient.changeDirectory(directory);
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException("For directory '" + directory + "'", ex);
		}

	}

	@Override
	public void toParentDirectory() throws IOException, RemoteFSException {
		try {
			ftpClient.changeDirectoryUp();
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}

	}

	@Override
	public void createDirectory(String name) throws IOException, RemoteFSException {
		try {
			ftpClient.createDirectory(name);
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void removeDirectory(String name) throws IOException, RemoteFSException {
		try {
			ftpClient.deleteDirectory(name);
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		try {
			// Uses the port stored by setPort; without that call the field still holds 0.
			String[] result = ftpClient.connect(server, port);
			// The welcome lines go to standard output, not to the logger, and only when the logger
			// accepts FINER.
			if (MileNix.logger.isLoggable(Level.FINER)) {
				System.out.println("Server welcome message:");
				for (String line : result) {
					System.out.println(line);
				}
			}
			ftpClient.login(user, password);
			ftpClient.setType(FTPClient.TYPE_BINARY);
			// Makes ftp4j send NOOP after 30000 ms of idle control connection, so the session
			// survives gaps between transfers.
			ftpClient.setAutoNoopTimeout(30000L);
			// An abort flagged while connecting is checked once login and setup are done: the
			// socket closes without QUIT and the caller gets an IOException.
			if(abortConnect) {
				ftpClient.disconnect(false);
				throw new IOException("Connection aborted");
			}
		} catch (IOException ex) {
			throw ex;
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			// A refused login or command closes the socket without QUIT; errors from that close
			// are dropped so the original reply is the one reported.
			try {
				ftpClient.disconnect(false);
			} catch (FTPException | FTPIllegalReplyException | IllegalStateException e) {
			}
			throw new RemoteFSException(ex);
		} finally {
			abortConnect = false;
		}
	}

	@Override
	public void disconnect() throws IOException, RemoteFSException {
		try {
			// A graceful QUIT is tried first; any failure in it, even an unchecked one, falls back
			// to closing without QUIT, and an IllegalStateException is ignored.
			if (isConnected()) {
				try {
					ftpClient.disconnect(true);
				} catch(Throwable t) {
					ftpClient.disconnect(false);
				}
			}
		} catch(IllegalStateException e) {
		} catch (FTPIllegalReplyException ex1) {
			throw new IOException(ex1);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public boolean isConnected() {
		return ftpClient.isConnected();
	}

	@Override
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getFiles(".");
	}

	@Override
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		try {
			// Each entry becomes an FtpFile whose directory and link flags come from its ftp4j
			// type; any other type counts as a plain file.
			FTPFile[] files = ftpClient.list(dir);
			FtpFile[] finalFiles = new FtpFile[files.length];
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				long size = files[i].getSize();
				Date date = files[i].getModifiedDate();
				finalFiles[i] = new FtpFile(name, size, date, files[i].getType() == FTPFile.TYPE_DIRECTORY, files[i].getType() == FTPFile.TYPE_LINK);
			}
			return finalFiles;

		} catch (IOException e) {
			throw e;
		} catch (FTPIllegalReplyException | IllegalStateException | FTPDataTransferException  | FTPListParseException ex) {
            throw new IOException(ex);
		} catch (FTPException e) {
			throw new RemoteFSException(e);
		} catch (FTPAbortedException ex) {
			throw new OperationAbortedException();
		}
	}

	@Override
	public void putFile(File file) throws IOException, RemoteFSException {
		try {
			ftpClient.upload(file, monitor);
		} catch (IOException ex) {
			throw ex;
		} catch (FTPIllegalReplyException | IllegalStateException | FTPDataTransferException  ex) {
            throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPAbortedException ex) {
			throw new OperationAbortedException();
		}
	}

	@Override
	public void putFile(File file, String path) throws IOException, RemoteFSException {
        // Opened before the try, so a missing local file throws straight to the caller; the
        // finally block closes it whatever the upload outcome.
        FileInputStream fis = new FileInputStream(file);
        try {
			// Zero restart position and zero stream offset upload the whole stream from its start.
			ftpClient.upload(path, fis, 0L, 0L, monitor);
		} catch (IOException ex) {
			throw ex;
		} catch (FTPIllegalReplyException | IllegalStateException | FTPDataTransferException ex) {
            throw new IOException(ex);
		} catch (FTPException ex) {
            if (ex.getCode() == 425) { // Reported as IOException so the caller retries
                System.err.println("Can't open data connection during putFile. Retrying");
                throw new IOException(ex);
            }
			throw new RemoteFSException(ex);
		} catch (FTPAbortedException ex) {
			throw new OperationAbortedException();
        } finally {
            IO.close(fis);
		}
	}

	@Override
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		try {
			// The caller's stream is not closed here, unlike the one putFile opens.
			ftpClient.upload(path, in, 0L, 0L, monitor);
		} catch (IOException ex) {
			throw ex;
		} catch (FTPIllegalReplyException | IllegalStateException | FTPDataTransferException ex) {
            throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPAbortedException ex) {
			throw new OperationAbortedException();
		}
	}

	@Override
	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		try {
			ftpClient.download(path, out, 0L, monitor);
		} catch (IOException ex) {
			throw ex;
		} catch (IllegalStateException | FTPIllegalReplyException | FTPDataTransferException ex) {
            throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPAbortedException ex) {
			throw new OperationAbortedException();
		}
	}

	@Override
	public void removeFile(String filename) throws IOException, RemoteFSException {
		try {
			ftpClient.deleteFile(filename);
		} catch (IOException ex) {
			throw ex;
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
            throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
		// Keeps a running byte total per transfer: started resets it, and each chunk adds to it
		// and reports the total, so chunks of 1024 and 512 bytes report 1024 then 1536.
		// Completion, abort and failure report nothing; the new listener replaces any earlier one.
		this.monitor = new FTPDataTransferListener() {

			private long bytesTransferred;

			public void started() {
				bytesTransferred = 0;
			}

			public void transferred(int length) {
				bytesTransferred += length;
				monitor.bytesTransferred(bytesTransferred);
			}

			public void completed() {

			}

			public void aborted() {

			}

			public void failed() {

			}

		};
	}

	@Override
	public void abortConnect() throws IOException, RemoteFSException {
		abortConnect = true;
		// The flag is set before aborting so that a connect still in progress fails at its final
		// check instead of returning connected.
		ftpClient.abortCurrentConnectionAttempt();
	}

	@Override
	public boolean exists(String path) throws IOException, RemoteFSException {
		try {
			// A failing SIZE request means the file doesn't exist
			ftpClient.fileSize(path);
            return true;
        } catch (FTPException ex) {
            // Every server error reply counts as absent, whatever its code; only transport and
            // state errors propagate.
            return false;
		} catch (IOException ex) {
			throw ex;
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		}
	}

	@Override
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		try {
			// True only when both changes succeed, which leaves the working directory where it
			// started; any error reply from either change gives false.
			String initDir = ftpClient.currentDirectory();
			ftpClient.changeDirectory(path);
			ftpClient.changeDirectory(initDir);
			return true;
		} catch (IOException ex) {
			throw ex;
		} catch (IllegalStateException | FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			return false;
		}
	}

	@Override
	public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		throw new RemoteFSException("Not supported");
	}

	@Override
	public void noop() throws IOException, RemoteFSException {
		// IllegalStateException is not caught here and reaches the caller unchecked.
		try {
			ftpClient.noop();
		} catch (FTPIllegalReplyException ex) {
			throw new IOException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

}
