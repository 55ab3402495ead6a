/*
 * Stand-in for the ftp4j library's error for an aborted data transfer (ftp4j is not served); the FTP work is handed
 * on to commons-net, see FTPClient.
 */
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	public FTPAbortedException() {
	}

	public FTPAbortedException(String message) {
		super(message);
	}
}
