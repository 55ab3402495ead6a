/*
 * Stand-in for the ftp4j library's FTP client (ftp4j is not served), with the members that the two
 * Ftp4jAdapter classes call. It hands the work on to commons-net: a plain FTPClient for SECURITY_FTP,
 * an FTPSClient (implicit for SECURITY_FTPS, AUTH TLS for SECURITY_FTPES, data channel protected)
 * over the SSL socket factory given. Refused commands become FTPException with the reply code;
 * socket failures stay IOException.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClient {

	public static final int SECURITY_FTP = 0;
	public static final int SECURITY_FTPS = 1;
	public static final int SECURITY_FTPES = 2;

	public static final int TYPE_AUTO = 0;
	public static final int TYPE_TEXTUAL = 1;
	public static final int TYPE_BINARY = 2;

	private volatile org.apache.commons.net.ftp.FTPClient client;
	private int security = SECURITY_FTP;
	private SSLSocketFactory sslSocketFactory;
	private boolean passive = true;
	private String charset = "UTF-8";
	private int type = TYPE_AUTO;
	private long autoNoopTimeout;
	private int port;

	public void setSecurity(int security) throws IllegalStateException {
		if (isConnected()) {
			throw new IllegalStateException("Connected");
		}
		this.security = security;
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (isConnected()) {
			applyPassive();
		}
	}

	public boolean isPassive() {
		return passive;
	}

	public void setCharset(String charset) {
		this.charset = charset;
		if (client != null) {
			client.setControlEncoding(charset);
		}
	}

	public String getCharset() {
		return charset;
	}

	public void setAutoNoopTimeout(long millis) {
		autoNoopTimeout = millis;
		if (client != null) {
			client.setControlKeepAliveTimeout(Duration.ofMillis(millis));
		}
	}

	public int getPort() {
		return port;
	}

	public boolean isConnected() {
		org.apache.commons.net.ftp.FTPClient c = client;
		return c != null && c.isConnected();
	}

	/**
	 * Port 0 or less means the default port of the security mode (990 for implicit FTPS, else 21).
	 */
	public String[] connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if (isConnected()) {
			throw new IllegalStateException("Already connected");
		}
		this.port = port > 0 ? port : security == SECURITY_FTPS ? 990 : 21;
		org.apache.commons.net.ftp.FTPClient c;
		if (security == SECURITY_FTP) {
			c = new org.apache.commons.net.ftp.FTPClient();
		} else {
			SSLSocketFactory factory = sslSocketFactory != null ? sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
			c = new FTPSClient(security == SECURITY_FTPS, contextOf(factory));
		}
		c.setControlEncoding(charset);
		if (autoNoopTimeout > 0) {
			c.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
		}
		client = c;
		c.connect(host, this.port);
		if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
			FTPException ex = refused();
			c.disconnect();
			throw ex;
		}
		return c.getReplyStrings();
	}

	public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		if (!c.login(user, password)) {
			throw refused();
		}
		if (c instanceof FTPSClient) {
			((FTPSClient) c).execPBSZ(0);
			((FTPSClient) c).execPROT("P");
		}
		applyPassive();
		// TYPE_AUTO is set up as binary for every file in this stub, unlike ftp4j, which picks
		// textual or binary for each transfer by the file's extension.
		if (type != TYPE_TEXTUAL) {
			c.setFileType(FTP.BINARY_FILE_TYPE);
		}
	}

	public void setType(int type) throws IllegalStateException {
		this.type = type;
		if (isConnected()) {
			try {
				client.setFileType(type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	public void noop() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().sendNoOp());
	}

	public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		try {
			if (sendQuitCommand) {
				c.logout();
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Closes the socket of a connect that is still under way; the connect then fails with an
	 * IOException.
	 */
	public void abortCurrentConnectionAttempt() {
		abruptlyCloseCommunication();
	}

	public void abruptlyCloseCommunication() {
		org.apache.commons.net.ftp.FTPClient c = client;
		if (c != null) {
			try {
				c.disconnect();
			} catch (IOException ex) {
				// the connection is gone either way
			}
		}
	}

	public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		String dir = connected().printWorkingDirectory();
		if (dir == null) {
			throw refused();
		}
		return dir;
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().changeWorkingDirectory(path));
	}

	public void changeDirectoryUp() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().changeToParentDirectory());
	}

	public void createDirectory(String name) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().makeDirectory(name));
	}

	public void deleteDirectory(String name) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().removeDirectory(name));
	}

	public void deleteFile(String name) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().deleteFile(name));
	}

	public void rename(String oldName, String newName) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(connected().rename(oldName, newName));
	}

	public long fileSize(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		String size = connected().getSize(path);
		if (size == null) {
			throw refused();
		}
		try {
			return Long.parseLong(size.trim());
		} catch (NumberFormatException ex) {
			throw new FTPIllegalReplyException(size);
		}
	}

	public FTPFile[] list(String fileSpec) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		org.apache.commons.net.ftp.FTPFile[] files = c.listFiles(fileSpec);
		check(FTPReply.isPositiveCompletion(c.getReplyCode()));
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			org.apache.commons.net.ftp.FTPFile f = files[i];
			if (f == null) {
				throw new FTPListParseException();
			}
			int type = f.isDirectory() ? FTPFile.TYPE_DIRECTORY : f.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
			Date date = f.getTimestamp() != null ? f.getTimestamp().getTime() : null;
			result[i] = new FTPFile(f.getName(), f.getSize(), date, type);
		}
		return result;
	}

	public void upload(File file, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try (InputStream in = new FileInputStream(file)) {
			upload(file.getName(), in, 0, 0, listener);
		}
	}

	/**
	 * Sends the stream from streamOffset on, to be written from restartAt in the remote file.
	 */
	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset, final FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		inputStream.skip(streamOffset);
		c.setRestartOffset(restartAt);
		InputStream in = new FilterInputStream(inputStream) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0 && listener != null) {
					listener.transferred(1);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0 && listener != null) {
					listener.transferred(n);
				}
				return n;
			}

			@Override
			public void close() {
				// the caller closes its own stream
			}
		};
		if (listener != null) {
			listener.started();
		}
		// An IOException while the data flows leaves here as a plain IOException and
		// listener.failed() is not called, unlike ftp4j, which calls failed() and throws
		// FTPDataTransferException; this stub never calls listener.aborted() or throws
		// FTPAbortedException.
		transfer(c.storeFile(fileName, in) ? null : refused(), listener);
	}

	public void download(String remoteFileName, OutputStream outputStream, long restartAt, final FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		c.setRestartOffset(restartAt);
		OutputStream out = new FilterOutputStream(outputStream) {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
				if (listener != null) {
					listener.transferred(1);
				}
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				if (listener != null) {
					listener.transferred(len);
				}
			}

			@Override
			public void close() throws IOException {
				// the caller closes its own stream
				out.flush();
			}
		};
		if (listener != null) {
			listener.started();
		}
		transfer(c.retrieveFile(remoteFileName, out) ? null : refused(), listener);
	}

	private void transfer(FTPException refused, FTPDataTransferListener listener) throws FTPException {
		if (listener != null) {
			if (refused == null) {
				listener.completed();
			} else {
				listener.failed();
			}
		}
		if (refused != null) {
			throw refused;
		}
	}

	private org.apache.commons.net.ftp.FTPClient connected() throws IllegalStateException {
		org.apache.commons.net.ftp.FTPClient c = client;
		if (c == null || !c.isConnected()) {
			throw new IllegalStateException("Client not connected");
		}
		return c;
	}

	private void check(boolean ok) throws FTPException {
		if (!ok) {
			throw refused();
		}
	}

	private FTPException refused() {
		String reply = client.getReplyString();
		return new FTPException(client.getReplyCode(), reply != null ? reply.trim() : "");
	}

	private void applyPassive() {
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	/**
	 * commons-net takes its sockets from an SSLContext; this one hands out the factory given.
	 */
	private static SSLContext contextOf(final SSLSocketFactory factory) {
		return new SSLContext(new SSLContextSpi() {
			@Override
			protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
			}

			@Override
			protected SSLSocketFactory engineGetSocketFactory() {
				return factory;
			}

			@Override
			protected SSLServerSocketFactory engineGetServerSocketFactory() {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine() {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext() {
				return null;
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext() {
				return null;
			}
		}, null, "TLS") {
		};
	}
}
