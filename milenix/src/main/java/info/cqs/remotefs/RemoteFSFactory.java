/*
 * Maps a TransferProtocol to a new RemoteFS adapter on every call. RemoteFSBean calls it lazily,
 * and again after a protocol change or a disconnect.
 */
package info.cqs.remotefs;

import info.cqs.remotefs.ftp.Ftp4jAdapter;
import info.cqs.remotefs.ftp.FtpAdapter;
import info.cqs.remotefs.sftp.SftpAdapter;

import se.dradedex.milenix.TransferProtocol;

public class RemoteFSFactory {

	private RemoteFSFactory() {
	}

	/* Factory method for creation of RemoteFS subclasses.
	 */
	public static RemoteFS getRemoteFS(TransferProtocol type) throws IllegalArgumentException {
		switch (type) {
			case ftp:
				return new FtpAdapter();
			case sftp:
				return new SftpAdapter();
			case ftps:
				return new Ftp4jAdapter(type);
			case ftpes: // FTPES
				return new Ftp4jAdapter(type);
			case ftp4j:  // Plain FTP through the ftp4j adapter
				return new Ftp4jAdapter(TransferProtocol.ftp);
			// Any other protocol value throws here. A null type fails earlier, because the switch
			// throws NullPointerException.
			default:
				throw new IllegalArgumentException("Unsupported type (" + type + ")");
		}
	}
}
