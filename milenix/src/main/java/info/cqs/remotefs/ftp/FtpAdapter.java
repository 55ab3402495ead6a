/*
 * Implements RemoteFS on top of the edtFTPj FTPClient, one client per adapter, with no TLS setup.
 * Most methods forward to one client call and wrap FTPException in RemoteFSException, while
 * IOException passes through unchanged. Unlike the ftp4j adapter, it hands the port and the
 * progress monitor straight to the client when they are set, and ignores errors from that
 * configuration. The connected flag, not the socket, backs isConnected, so it is true only from a
 * complete connect until disconnect.
 */
package info.cqs.remotefs.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;

import info.cqs.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class FtpAdapter implements RemoteFS {
	/**
	 * The one edtFTPj client every method uses; settings made before connect apply to the session.
	 */
	private FTPClient ftpClient = new FTPClient();
    private boolean connected = false;
	public static final String DEFAULT_ENCODING = "ISO-8859-1";

	public FtpAdapter() {
		try {
			ftpClient.setControlEncoding(DEFAULT_ENCODING);
			// The ftp.locale system property, read once here, chooses the locale used to parse
			// directory listings; its value is passed to Locale as a language code, and without it
			// English is used.
			String ftpLocale = System.getProperty("ftp.locale");
			if (ftpLocale != null) {
				ftpClient.setParserLocale(new Locale(ftpLocale));
			} else {
				ftpClient.setParserLocale(Locale.ENGLISH);
			}
		} catch (FTPException ex) {
			// ignored
		}
	}

	@Override
	public void setForceUTF8(boolean force) {
		// A failed encoding change is swallowed, so the call returns normally either way.
		try {
			if (force) {
				ftpClient.setControlEncoding("UTF-8");
			} else {
				ftpClient.setControlEncoding(DEFAULT_ENCODING);
			}
		} catch (FTPException ex) {
			// ignored
		}
	}

	@Override
    public boolean isForceUTF8() {
        return "UTF-8".equals(ftpClient.getControlEncoding());

    }

    @Override
    public void setPort(int port) {
        // Sent straight to the client, and a rejected change is swallowed, so callers get no
        // error.
        try {
			ftpClient.setRemotePort(port);
		} catch (FTPException ex) {
			//ignored
		}
    }

    @Override
    public int getPort() {
        return ftpClient.getRemotePort();
    }

    @Override
    public void setPassiveMode(boolean passive) {
        // PASV has the client open data connections to the server; ACTIVE has the server connect
        // back.
        if (passive) {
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
			throw new RemoteFSException(ex);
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

	/**
	 * Transfers are set to binary right after login; on FTPException or IOException a quit is
	 * attempted, its errors are ignored, and the original cause is thrown.
	 */
	@Override
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		try {
			// The host is set separately because connect() takes no arguments; the port comes from
			// an earlier setPort.
			ftpClient.setRemoteHost(server);
			ftpClient.connect();
			ftpClient.login(user, password);
			ftpClient.setType(FTPTransferType.BINARY);
			// Reached only when every step succeeded, so a failed login or type change leaves the
			// flag false.
			connected = true;
		} catch (FTPException ex) {
			try {
				ftpClient.quit();
			} catch (Exception ex1) {
			}
			throw new RemoteFSException(ex);
		} catch (IOException ex) {
			try {
				ftpClient.quit();
			} catch (Exception ex1) {
			}
			throw ex;
		}
	}

	@Override
	public void disconnect() throws IOException, RemoteFSException {
		// Cleared first so isConnected reports false even if QUIT throws.
		connected = false;
		try {
			ftpClient.quit();
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getFiles(".");
	}

	@Override
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		try {
			// Each detailed listing entry becomes an FtpFile in listing order; a ParseException
			// from the listing is wrapped the same way as FTPException.
			FTPFile[] files = ftpClient.dirDetails(dir);
			FtpFile[] finalFiles = new FtpFile[files.length];
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				long size = files[i].size();
				Date date = files[i].lastModified();
				finalFiles[i] = new FtpFile(name, size, date, files[i].isDir(), files[i].isLink());
			}
			return finalFiles;
		} catch (ParseException e) {
			throw new RemoteFSException(e);
		} catch (FTPException e) {
			throw new RemoteFSException(e);
		}
	}

	@Override
	public void putFile(File file) throws IOException, RemoteFSException {
		try {
			// Uploads the local file under its own name into the current remote directory.
			ftpClient.put(file.getAbsolutePath(), file.getName());
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		try {
			ftpClient.put(file.getAbsolutePath(), path);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
	}

	@Override
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		try {
			ftpClient.put(in, path);
		} catch (FTPException ex) {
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
		// Passes the client's byte count straight through and replaces any monitor set earlier on
		// the client.
		ftpClient.setProgressMonitor(new FTPProgressMonitor() {

			@Override
			public void bytesTransferred(long count) {
				monitor.bytesTransferred(count);
			}

		});
	}
	
	@Override
	public void abortConnect() throws IOException, RemoteFSException {
		try {
		    // edtFTPj 1.5.3 has no quitImmediately; quit closes the socket even when QUIT fails
		    ftpClient.quit();
		} catch (FTPException ex) {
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
			return false;
		}
	}

	@Override
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		try {
			// edtFTPj 1.5.3 has no existsDirectory: change into the path and back again
			String initDir = ftpClient.pwd();
			ftpClient.chdir(path);
			ftpClient.chdir(initDir);
			// If changing back fails, the FTPException gives false even though the working
			// directory has already changed to path.
			return true;
		} catch (FTPException ex) {
			return false;
		}
	}

	@Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		// Always throws, and no transfer is attempted.
		throw new RemoteFSException("Not supported");
	}

}
