/*
 * Stand-in for the ftp4j library's error for a listing that cannot be parsed (ftp4j is not served); the FTP work is handed
 * on to commons-net, see FTPClient.
 */
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	public FTPListParseException() {
	}

	public FTPListParseException(String message) {
		super(message);
	}
}
