package se.dradedex.milenix;

/**
 * The possible values for a transfer protocol
 */
public enum TransferProtocol {
	ftp(21), ftpes(21), ftps(990), sftp(22), ftp4j(21),
	// Routed by net.milenix.remotefs.RemoteFSFactory to the commons-net adapters
	commons_ftp(21), commons_ftpes(21), commons_ftps(990);

	private int defaultPort;
	private TransferProtocol(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	@Override
	public String toString() {
		// The display text comes from the message key transferProtocol.<name>, so renaming a
		// constant needs a new key.
		return Msg.get("transferProtocol." + name());
	}
	
	public int getDefaultPort() {
		return defaultPort;
	}
}
