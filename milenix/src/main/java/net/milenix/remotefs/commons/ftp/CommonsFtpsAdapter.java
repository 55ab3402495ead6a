package net.milenix.remotefs.commons.ftp;

import java.io.IOException;

import net.milenix.remotefs.RemoteFSException;

import org.apache.commons.net.ftp.FTPSClient;

import se.dradedex.milenix.TransferProtocol;

public class CommonsFtpsAdapter extends CommonsFtpAdapter {
    private final FTPSClient client;

    public CommonsFtpsAdapter(TransferProtocol protocol) {
        //Use TLS, implicit for commons_ftps, and restrict it to TLSv1.2
        super(new SessionReuseFTPSClient("TLS", protocol == TransferProtocol.commons_ftps));
        // The cast holds because the constructor always passes an FTPSClient subclass.
        client = (FTPSClient) getClient();
        client.setEnabledProtocols(new String[]{"TLSv1.2"});
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        super.connect(server, user, password);

        //Set options that need to be set AFTER the connection: no buffer size and a private data channel
        client.execPBSZ(0);
        client.execPROT("P");
    }
}
