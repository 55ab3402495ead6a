/*
 * Stand-in for the ftp4j library's error for a reply that is no FTP reply (ftp4j is not served); the FTP work is handed
 * on to commons-net, see FTPClient.
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException() {
	}

	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
