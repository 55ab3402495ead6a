/*
 * Stand-in for the ftp4j library's error for a failed data transfer (ftp4j is not served); the FTP work is handed
 * on to commons-net, see FTPClient.
 */
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException() {
	}

	public FTPDataTransferException(String message) {
		super(message);
	}
}
