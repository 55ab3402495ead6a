/*
 * Adapts the edtFTPj client to the same RemoteFS interface. The constructor fixes control encoding
 * and listing locale; connect logs in, switches to binary, sets a 10000 ms timeout and records the
 * server's FEAT lines, and the other calls delegate to the one client. Server replies become
 * RemoteFSException, except that codes 421, 425 and 530 on some calls become IOException so
 * callers retry, while socket errors pass through as IOException. Library logging is switched off
 * once when the class loads.
 */
package net.milenix.remotefs.ftp4j;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import net.milenix.remotefs.FtpFile;
import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.milenix.Config;

/**
 * Adapter that exposes a {@link FTPClient} through the simple
 * RemoteFS abstraction for remote filesystems.
 */
public class FtpAdapter implements RemoteFS {

	private FTPClient ftpClient;

	public static final String DEFAULT_ENCODING = "ISO-8859-1";

	/**
	 * Filled by connect with FEAT lines and queried by isSupported by exact string match.
	 */
	private Set<String> features = new HashSet<>();

	static {
		// The edtFTPj logger level is static, so this applies to every instance and to any other
		// user of that library in the JVM.
		setLoggingLevel(Level.OFF);
	}

	/**
	 * Looks up an edtFTPj level by the java.util.logging level's name; if none has that name,
	 * debug mode picks DEBUG, otherwise OFF.
	 */
	private static void setLoggingLevel(Level level) {
		com.enterprisedt.util.debug.Level l = com.enterprisedt.util.debug.Level.getLevel(level.getName());
		if (l == null) {
			l = Config.getConfig().isDebugMode() ? com.enterprisedt.util.debug.Level.DEBUG
					: com.enterprisedt.util.debug.Level.OFF;
		}
		Logger.setLevel(l);
	}

	private boolean isSupported(String feature) {
		return features.contains(feature);
	}

	public FtpAdapter() {
		this.ftpClient = new FTPClient();
		try {
			ftpClient.setControlEncoding(DEFAULT_ENCODING);
			// The system property ftp.locale, if set, names the language used to parse listing
			// dates; otherwise English. An FTPException here is ignored and leaves the client's
			// defaults.
			String ftpLocale = System.getProperty("ftp.locale");
			if (ftpLocale != null) {
				ftpClient.setParserLocale(new Locale(ftpLocale));
			} else {
				ftpClient.setParserLocale(Locale.ENGLISH);
			}
		} catch (FTPException ex) {
		}
	}

	@Override
	public void setPort(int port) {
		// An FTPException is dropped, so the caller gets no sign that the port was refused.
		try {
			ftpClient.setRemotePort(port);
		} catch (FTPException ex) {

		}
	}

	@Override
	public int getPort() {
		return ftpClient.getRemotePort();
	}

	@Override
	public void setForceUTF8(boolean b) {
		try {
			if (b) {
				ftpClient.setControlEncoding("UTF-8");
			} else {
				ftpClient.setControlEncoding(DEFAULT_ENCODING);
			}
		} catch (FTPException ex) {
		}
	}

	@Override
	public boolean isForceUTF8() {
		return "UTF-8".equals(ftpClient.getControlEncoding());
	}

	@Override
	public void setPassiveMode(boolean b) {
		if (b) {
			ftpClient.setConnectMode(FTPConnectMode.PASV);
		} else {
			ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
		}
	}

	@Override
	public boolean isPassiveMode() {
		return ftpClient.getConnectMode() == FTPConnectMode.PASV;
	}

	@Override
	public String getDirectory() throws RemoteFSException, IOException {
		try {
			return ftpClient.pwd();
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void rename(String from, String to) throws RemoteFSException, IOException {
		try {
			ftpClient.rename(from, to);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void setDirectory(String directory) throws RemoteFSException, IOException {
		try {
			ftpClient.chdir(directory);
		} catch (FTPException ex) {
			// Reply 421 means the server is closing the control connection, so it becomes
			// IOException and is handled like a lost connection; other replies name the directory
			// in a RemoteFSException.
			if (ex.getReplyCode() == 421) {
				throw new IOException(ex.getMessage());
			} else {
				throw new RemoteFSException("For directory '" + directory + "'", ex);
			}
		}
	}

	@Override
	public void toParentDirectory() throws IOException, RemoteFSException {
		try {
			ftpClient.cdup();
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void createDirectory(String name) throws IOException, RemoteFSException {
		try {
			ftpClient.mkdir(name);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void removeDirectory(String name) throws IOException, RemoteFSException {
		try {
			ftpClient.rmdir(name);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		try {
			// The port comes from an earlier setPort.
			ftpClient.setRemoteHost(server);
			ftpClient.connect();
			ftpClient.login(user, password);
			ftpClient.setType(FTPTransferType.BINARY);
			ftpClient.setTimeout(10000);
			// The callers retry on IOException themselves; edtFTPj 1.5.3 has no retries of its
			// own to disable.
			for (String feat : ftpClient.features()) {
				features.add(feat);
			}
		} catch (FTPException ex) {
			// Either failure sends QUIT and swallows its errors, so the caller still sees the
			// original exception: an FTPException as RemoteFSException, an IOException as itself.
			try {
				ftpClient.quit();
			} catch (FTPException ex1) {
			} catch (IOException ex1) {
			}
			throw new RemoteFSException(ex);
		} catch (IOException ex) {
			try {
				ftpClient.quit();
			} catch (FTPException ex1) {
			} catch (IOException ex1) {
			}
			throw ex;
		}
	}

	@Override
	public void disconnect() throws IOException, RemoteFSException {
		try {
			ftpClient.quit();
		} catch (IOException ex) {
			// If QUIT fails at the socket level, edtFTPj 1.5.3 has already closed the connection
			// in quit() without waiting for the server's reply.
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public boolean isConnected() {
		return ftpClient != null && ftpClient.connected();
	}

	@Override
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getFiles(".");
	}

	@Override
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		try {
			// edtFTPj 1.5.3 has no MLSD listing (dirDetailsM), so LIST is used whatever the
			// server supports.
			FTPFile[] files = ftpClient.dirDetails(dir);
			// An empty listing of a path with a space prints a warning to standard error, because
			// such listings can come back empty; the empty array is still returned.
			if (files.length == 0 && dir.indexOf(' ') >= 0) {
				System.err.println("WARNING: FTP server isn't supporting MLSD command. Listing directories containing spaces is likely to fail, causing side effects like full re-uploads. Switch to the ftp4j connection type!");
			}
			FtpFile[] finalFiles = new FtpFile[files.length];
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				long size = files[i].size();
				Date date = files[i].lastModified();
				finalFiles[i] = new FtpFile(name, size, date, files[i].isDir(), files[i].isLink());
			}
			return finalFiles;

		} catch (ParseException e) {
			// Unparseable listing lines become IOException.
			throw new IOException(e);
		} catch (FTPException e) {
			throw new RemoteFSException(e);
		}
	}

	@Override
	public void putFile(File file) throws IOException, RemoteFSException {
		try {
			ftpClient.put(file.getAbsolutePath(), file.getName());
		} catch (FTPException ex) {
			// 530 Not logged in becomes IOException so the caller retries; other codes give
			// RemoteFSException.
			if (ex.getReplyCode() == 530) {
				System.err.println("FTP put returned 'Not logged in'. Retrying");
				throw new IOException(ex);
			}
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		try {
			ftpClient.put(file.getAbsolutePath(), path);
		} catch (FTPException ex) {
			// Three replies become IOException for retry: 530 not logged in, 425 no data
			// connection and 421 service closing, the last keeping only the message. Any other
			// code, such as 550, gives RemoteFSException.
			int rc = ex.getReplyCode();
			if (rc == 530) {
				System.err.println("FTP put returned 'Not logged in'. Retrying");
				throw new IOException(ex);
			} else if (rc == 425) {
				System.err.println("FTP put returned 'Couldn't create data socket. Retrying");
				throw new IOException(ex);
			} else if (rc == 421) {
				throw new IOException(ex.getMessage());
			}

			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		try {
			ftpClient.put(in, path);
		} catch (FTPException ex) {
			// Only 530 is retried here; 421 and 425 give RemoteFSException, unlike in putFile with
			// a path.
			if (ex.getReplyCode() == 530) {
				System.err.println("FTP put returned 'Not logged in'. Retrying");
				throw new IOException(ex);
			}
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		try {
			ftpClient.get(out, path);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void removeFile(String filename) throws IOException, RemoteFSException {
		try {
			ftpClient.delete(filename);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
		// The method reference adapts the RemoteFS monitor to edtFTPj's monitor interface,
		// forwarding the byte count the library passes.
		ftpClient.setProgressMonitor(monitor::bytesTransferred);
	}

	@Override
	public void abortConnect() throws IOException, RemoteFSException {
		try {
			// edtFTPj 1.5.3 has no quitImmediately; quit closes the socket even when QUIT fails.
			ftpClient.quit();
		} catch (FTPException ex) {
			// Only a reply error is wrapped; an IOException from quit reaches the caller
			// unchanged.
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public boolean exists(String path) throws IOException, RemoteFSException {
		try {
			// edtFTPj 1.5.3 has no existsFile: a failing SIZE request means the file doesn't exist
			ftpClient.size(path);
			return true;
		} catch (FTPException ex) {
			// Any reply error counts as absent; socket errors propagate as IOException.
			return false;
		}
	}

	@Override
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		try {
			// edtFTPj 1.5.3 has no existsDirectory: change into the path and back again
			String initDir = ftpClient.pwd();
			// True only when both changes succeed, leaving the working directory where it started;
			// any error reply from either change gives false.
			ftpClient.chdir(path);
			ftpClient.chdir(initDir);
			return true;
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
		try {
			ftpClient.noOperation();
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

}
