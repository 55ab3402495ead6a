/*
 * Stand-in for the ftp4j library's transfer listener (ftp4j is not served); FTPClient calls it
 * around each upload and download that it hands on to commons-net.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
