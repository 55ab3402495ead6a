/*
 * Implements the RemoteFS operations on top of the ftp4j FTPClient, one client per adapter,
 * supporting plain FTP, implicit FTPS and explicit FTPES as chosen at construction. Most methods
 * forward to one client call and turn ftp4j's FTPException, FTPIllegalReplyException and
 * IllegalStateException into RemoteFSException, while IOException is passed on unchanged. The port
 * and the progress listener are kept in fields and only handed to the client when connect or a
 * transfer runs, so setPort and setProgressMonitor must be called before those to take effect.
 * abortConnect works across threads through a volatile flag that connect reads after login.
 */
package info.cqs.remotefs.ftp;

import info.cqs.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import se.dradedex.milenix.TransferProtocol;

public class Ftp4jAdapter implements RemoteFS {
	/**
	 * Control-channel charset used unless setForceUTF8(true) switches to UTF-8; isForceUTF8
	 * compares against that exact string.
	 */
	public static final String DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * The single ftp4j client every method below works on; it is created once, so settings made
     * before connect carry over to the session.
     */
    private FTPClient ftpClient = new FTPClient();
    private boolean connected = false;
    /**
     * Stored by setPort and read only by connect; zero until set.
     */
    private int port;
    /**
     * Wrapper built by setProgressMonitor and passed to every upload and download; null until that
     * method is called.
     */
    private FTPDataTransferListener monitor = null;
    /**
     * Starts as plain FTP; the constructor overwrites it from the protocol.
     */
    private int ftpSecurity = FTPClient.SECURITY_FTP;

	/**
	 * Set by abortConnect(); connect() clears it when it starts, so an abort made while no connect
	 * ran does not end the next one, and always in its finally block.
	 */
	private volatile boolean abortConnect;

	public Ftp4jAdapter(TransferProtocol protocol) {
		// Maps each supported protocol to the ftp4j security mode; any other TransferProtocol
		// value stops construction with IllegalArgumentException.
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

		// Only the secure modes get an SSL socket factory and a security mode on the client; plain
		// ftp leaves the client's own default in place.
		if (protocol == TransferProtocol.ftps || protocol == TransferProtocol.ftpes) {

			// default trust managers verify the server certificate
			SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}

			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			ftpClient.setSSLSocketFactory(sslSocketFactory);
			ftpClient.setSecurity(ftpSecurity);
		}
	}

    @Override
    public void setPort(int port) {
        // Only stores the value; it reaches the client when connect passes it along with the host.
        this.port = port;
    }

    @Override
    public int getPort() {
        return ftpClient.getPort();
    }

    @Override
	public void setForceUTF8(boolean force) {
		// The charset covers the control channel, which carries file and directory names; false
		// restores ISO-8859-1 rather than whatever was set before.
		if (force) {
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
    public void setPassiveMode(boolean passive) {
        ftpClient.setPassive(passive);
    }

    @Override
    public boolean isPassiveMode() {
        return ftpClient.isPassive();
    }


    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        // The three ftp4j failure types become RemoteFSException, while IOException propagates as
        // declared; the navigation methods below follow the same pattern.
        try {
			return ftpClient.currentDirectory();
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public void rename(String from, String to) throws RemoteFSException, IOException {
        try {
			ftpClient.rename(from, to);
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        try {
			ftpClient.changeDirectory(directory);
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public void toParentDirectory() throws IOException, RemoteFSException {
        try {
			ftpClient.changeDirectoryUp();
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        try {
			ftpClient.createDirectory(name);
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        try {
			ftpClient.deleteDirectory(name);
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        abortConnect = false;
        try {
            // Uses the port stored by setPort.
            ftpClient.connect(server, port);
            ftpClient.login(user, password);
            connected = true;
            // If abortConnect() ran on another thread during connect or login, the session is
            // closed here with a QUIT and connect returns without throwing.
            if (abortConnect) ftpClient.disconnect(true);
        } catch (java.io.IOException ex) {
            // IOException, such as a refused or reset socket, is passed on as is, and unlike other
            // failures no disconnect is attempted first.
            throw ex;
        } catch (Exception ex) {
            try {
            	// Best-effort cleanup: a failure while disconnecting is swallowed so the login or
            	// reply error is what the caller sees.
            	ftpClient.disconnect(true);
            } catch (Exception ex1) {
                // ignore
            }
            throw new RemoteFSException(ex);
        } finally {
        	abortConnect = false;
        }
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        // Cleared before the client call so the flag is false even if disconnecting throws.
        connected = false;
        try {
			// true sends QUIT before closing, unlike abortConnect, which closes without it.
			ftpClient.disconnect(true);
		} catch (IllegalStateException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPIllegalReplyException ex) {
			throw new RemoteFSException(ex);
		} catch (FTPException ex) {
			throw new RemoteFSException(ex);
		}
    }

    @Override
    public boolean isConnected() {
        // Reports the client's own connection state rather than the connected field.
        return ftpClient.isConnected();
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        // "." lists the current working directory.
        return getFiles(".");
    }

    @Override
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        try {
            FTPFile[] files = ftpClient.list(dir);
            // Each listing entry becomes an FtpFile in the same order, so an empty listing gives
            // an empty array. Entries that are neither directories nor links, such as plain files,
            // get both flags false, so FtpFile.isFile reports true for them.
            FtpFile[] finalFiles = new FtpFile[files.length];
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                long size = files[i].getSize();
                Date date = files[i].getModifiedDate();
                finalFiles[i] = new FtpFile(name, size, date, files[i].getType() == FTPFile.TYPE_DIRECTORY,
                        files[i].getType() == FTPFile.TYPE_LINK);
            }
            return finalFiles;
        } catch (IOException e) {
			throw e;
        } catch (Exception e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        try {
            // Stores the file under its own name in the current remote directory, reporting
            // progress through the monitor field.
            ftpClient.upload(file, monitor);
        } catch (IOException ex) {
			throw ex;
        } catch (Exception ex) {
            throw new RemoteFSException(ex);
        }
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        try {
            // Opening the file can throw FileNotFoundException, which is an IOException and so
            // propagates unwrapped.
            FileInputStream fis = new FileInputStream(file);
            try {
				// The zero restart and offset arguments send the whole stream from its first byte.
				ftpClient.upload(path, fis, 0, 0, monitor);
            } finally {
				// Closed even when the upload fails, since this method opened the stream.
				fis.close();
            }
        } catch (IOException ex) {
			throw ex;
        } catch (Exception ex) {
            throw new RemoteFSException(ex);
        }
    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        try {
			// The caller owns the stream: it is not closed here.
			ftpClient.upload(path, in, 0, 0, monitor);
		} catch (IOException ex) {
			throw ex;
        } catch (Exception ex) {
            throw new RemoteFSException(ex);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        try {
			// A zero restart offset downloads from the start; out is written to but left open for
			// the caller.
			ftpClient.download(path, out, 0, monitor);
		} catch (IOException ex) {
			throw ex;
        } catch (Exception ex) {
            throw new RemoteFSException(ex);
        }
    }

    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
			ftpClient.deleteFile(filename);
		} catch (IOException ex) {
			throw ex;
        } catch (Exception ex) {
            throw new RemoteFSException(ex);
        }
    }

    @Override
    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
		// Replaces any earlier listener; only transfers that start after this call use it.
		this.monitor = new FTPDataTransferListener() {
			private long bytesTransferred;

			@Override
			public void started() {
				// Reset for each transfer so counts do not carry over from an earlier upload or
				// download.
				bytesTransferred = 0;
			}

			@Override
			public void transferred(int length) {
				bytesTransferred += length;
				// Forwards the running total, not the chunk size: chunks of 4096 and 1024 bytes
				// report 4096 and then 5120.
				monitor.bytesTransferred(bytesTransferred);
			}

			// End-of-transfer events are not forwarded to the monitor.
			@Override
			public void completed() {
			}

			@Override
			public void aborted() {
			}

			@Override
			public void failed() {
			}
		};
    }

    @Override
    public void abortConnect() throws IOException, RemoteFSException {
        // Set before closing so that a connect still finishing its login sees it and disconnects.
        abortConnect = true;
        try {
			// false closes the connection without sending QUIT; if that fails and the client still
			// reports a connection, the socket is closed abruptly instead.
			ftpClient.disconnect(false);
		} catch (Exception ex) {
			if (ftpClient.isConnected()) ftpClient.abruptlyCloseCommunication();
		}
    }

    /**
     * A successful SIZE reply counts as existence; an error reply from the server, such as for a
     * missing file, gives false, and other failures besides IOException are wrapped and thrown.
     */
    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        try {
            ftpClient.fileSize(path);
            return true;
        } catch (IOException ex) {
			throw ex;
        } catch (FTPException ex) {
            return false;
        } catch (Exception ex) {
            throw new RemoteFSException(ex);
        }
    }

    @Override
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        // Checks by changing into the path and back again; the working directory is only restored
        // on success. A malformed reply is thrown as RemoteFSException, any other non-IO failure
        // gives false.
        try {
            String initDir = ftpClient.currentDirectory();
            ftpClient.changeDirectory(path);
            ftpClient.changeDirectory(initDir);
            return true;
        } catch (IOException ex) {
			throw ex;
        } catch (FTPIllegalReplyException ex) {
            throw new RemoteFSException(ex);
        } catch (Exception ex) {
        	return false;
        }
    }

    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
    	// Always throws RemoteFSException without touching the connection.
    	throw new RemoteFSException("Not supported");
    }
}
