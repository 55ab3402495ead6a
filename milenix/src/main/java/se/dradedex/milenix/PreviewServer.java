/*
 * Local HTTP server that binds to the loopback interface and follows the configured preview port.
 * A change to the port setting restarts a running server on the new port. If starting fails, it
 * retries once on a port the operating system picks.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mortbay.util.MultiException;

import se.dradedex.net.JettyHttpServer;
import se.dradedex.net.NetUtil;

public class PreviewServer extends JettyHttpServer  {

    public PreviewServer() {
        init();
    }

    private void init() {
        setHost("127.0.0.1");
        // Starts one above the port that NetUtil.getFreeServerPort reports.
        setPort(NetUtil.getFreeServerPort() + 1);
        // Applies later edits of previewServerPort; a value that is not a number is ignored and
        // the current port is kept.
        Config.getConfig().addPropertyChangeListener("previewServerPort", (PropertyChangeEvent pce) -> {
            try {
                setPort(Integer.parseInt((String) pce.getNewValue()));
            } catch (NumberFormatException e) {
            }
        });
    }

    /**
     * A running server is stopped and started again so the new port takes effect; a failed restart
     * is only logged.
     */
    @Override
    public void setPort(int port) {
        super.setPort(port);
        if (isRunning()) {
            try {
                stop();
                start();
            } catch (Exception ex) {
                Logger.getLogger(PreviewServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void start() throws Exception {
        try {
            super.start();
        } catch (IOException | MultiException ex) {
            // Port 0 makes the operating system choose a free port. The socket is closed before
            // the retry, so that port is free to bind, and a second failure propagates to the
            // caller.
            try (ServerSocket ss = new ServerSocket(0)) {
                setPort(ss.getLocalPort());
            }
            super.start();
        }

    }

}
