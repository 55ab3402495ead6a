package se.dradedex.milenix;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import net.milenix.component.JQRComponent;

import se.dradedex.net.NetUtil;
import se.dradedex.util.Debug;

public class JPhonePreviewer {

    public static void showDialog(Component parent, MileNixFrame window, String url) {
        try {
            // Parses the text and hands off to the URL overload; text that is not a valid URL is
            // rethrown unchecked.
            showDialog(parent, window, new URL(url));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void showDialog(Component parent, MileNixFrame window, URL url) {
        try {
            // A loopback address cannot be reached from a phone, so only this case restarts the
            // server and swaps the host, keeping protocol, port and file.
            if ("127.0.0.1".equals(url.getHost())) {
                window.previewServer.setHost(null);
                window.previewServer.stop();
                window.previewServer.start();
                // get hold of local IP address
                url = new URL(url.getProtocol(), NetUtil.getLocalHostAddress(), url.getPort(), url.getFile());
            }
            Tracer.getInstance().trace("phone previewer opened");
            JOptionPane.showMessageDialog(parent, new JQRComponent(url.toString()), Msg.get("ui.phonePreviewer"), JOptionPane.PLAIN_MESSAGE);
        } catch (Exception ex) {
            // Any failure here, including from the server restart, is reported in an error dialog
            // rather than thrown.
            Debug.showErrorDialog(parent, ex);
        }
    }
}
