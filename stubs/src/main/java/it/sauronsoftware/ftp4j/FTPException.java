/*
 * Stand-in for the ftp4j library's reply error (ftp4j is not served); carries the FTP reply code
 * of the refused command. The FTP work is handed on to commons-net, see FTPClient.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
