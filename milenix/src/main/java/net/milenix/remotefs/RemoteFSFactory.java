/*
 * Maps a transfer protocol to a new adapter instance on every call; RemoteFSBean calls it lazily
 * and again on each reconnect.
 */
package net.milenix.remotefs;

import net.milenix.remotefs.commons.ftp.CommonsFtpAdapter;
import net.milenix.remotefs.commons.ftp.CommonsFtpsAdapter;
import net.milenix.remotefs.ftp4j.Ftp4jAdapter;
import net.milenix.remotefs.ftp4j.FtpAdapter;
import net.milenix.remotefs.sftp.SftpAdapter;

import se.dradedex.milenix.TransferProtocol;

/**
 * {@link RemoteFS} factory - returns an instance of {@link RemoteFS} for the given transfer protocol.
 */
public class RemoteFSFactory {

    private RemoteFSFactory() {
    }

    public static RemoteFS getRemoteFS(TransferProtocol transferProtocol) throws IllegalArgumentException {
        // A null protocol throws NullPointerException from the switch itself, before the default
        // branch.
        switch (transferProtocol) {
            case ftp:
                return new FtpAdapter();
            case sftp:
                return new SftpAdapter();
            case ftps:
            case ftpes:
                // The secure ftp4j variants receive their own protocol, while plain ftp4j is built
                // with TransferProtocol.ftp.
                return new Ftp4jAdapter(transferProtocol);
            case ftp4j:
                return new Ftp4jAdapter(TransferProtocol.ftp);
            case commons_ftp:
                return new CommonsFtpAdapter();
            case commons_ftpes:
            case commons_ftps:
                return new CommonsFtpsAdapter(transferProtocol);
            default:
                // Enum constants not listed above are rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported transferProtocol (" + transferProtocol + ')');
        }
    }
}
