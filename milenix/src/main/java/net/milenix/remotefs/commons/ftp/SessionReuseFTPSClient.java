package net.milenix.remotefs.commons.ftp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPSClient variant that reuses the control connection's TLS session on the data channel.
 * <p>
 * Before each data connection is wrapped, the control connection's session is seeded into the JVM's
 * internal TLS client session cache ({@code sessionHostPortCache} of the session context) under the
 * data connection's host name and address keys, so that servers requiring TLS session reuse on the
 * data channel (e.g. vsftpd's {@code require_ssl_reuse}) accept the transfer. This relies on internal
 * JDK API and needs {@code --add-opens java.base/sun.security.ssl=ALL-UNNAMED} and
 * {@code --add-opens java.base/sun.security.util=ALL-UNNAMED} on Java 9+; if seeding fails, a one-time
 * warning is logged and the connection continues without it.
 * <p>
 * The SNI server name of the original host is also set on each data socket, independent of whether
 * the cache seeding succeeds.
 */
public class SessionReuseFTPSClient extends FTPSClient {

    private static final Logger LOG = Logger.getLogger(SessionReuseFTPSClient.class.getName());
    /**
     * Shared by all instances, so the seeding-failure warning is logged at most once per JVM, not
     * once per client.
     */
    private static volatile boolean warned;

    // Hostname passed to connect(), used as SNI server name on each data socket
    private volatile String originalHostname;

    public SessionReuseFTPSClient(String protocol, boolean isImplicit) {
        super(protocol, isImplicit);
    }

    @Override
    public void connect(String hostname, int port) throws SocketException, IOException {
        originalHostname = hostname;
        super.connect(hostname, port);
    }

    @Override
    public void connect(String hostname) throws SocketException, IOException {
        originalHostname = hostname;
        super.connect(hostname);
    }

    @Override
    public void connect(InetAddress host, int port) throws SocketException, IOException {
        // Uses the host name of the address, which may need a reverse lookup, because no literal
        // name was given.
        originalHostname = host.getHostName();
        super.connect(host, port);
    }

    @Override
    protected void _prepareDataSocket_(Socket socket) throws IOException {
        if (!(socket instanceof SSLSocket)) {
            return;
        }
        SSLSocket dataSocket = (SSLSocket) socket;

        // SNI is set before the cache step, so it still applies when that step returns early or
        // fails.
        if (originalHostname != null) {
            SSLParameters params = dataSocket.getSSLParameters();
            params.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(originalHostname)));
            dataSocket.setSSLParameters(params);
            LOG.fine("SessionReuseFTPSClient: set SNI server name '" + originalHostname + "' on data connection to " + socket);
        }

        // The control connection must be TLS too, or there is no session to reuse.
        if (!(_socket_ instanceof SSLSocket)) {
            return;
        }
        SSLSession session = ((SSLSocket) _socket_).getSession();
        SSLSessionContext context = session.getSessionContext();
        if (context == null) {
            return;
        }
        try {
            // Reaches into a private field of the JDK's session context. Without the matching
            // add-opens flags this throws, and the catch below handles it.
            Field cacheField = context.getClass().getDeclaredField("sessionHostPortCache");
            cacheField.setAccessible(true);
            Object cache = cacheField.get(context);
            Method put = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
            put.setAccessible(true);
            // Seed the cache under both the host name and the address of the data connection, lower-cased
            String hostKey = String.format("%s:%s", socket.getInetAddress().getHostName(), socket.getPort()).toLowerCase(Locale.ROOT);
            put.invoke(cache, hostKey, session);
            // The same session is stored again under the numeric address, so a lookup by either
            // key finds it.
            String addrKey = String.format("%s:%s", socket.getInetAddress().getHostAddress(), socket.getPort()).toLowerCase(Locale.ROOT);
            put.invoke(cache, addrKey, session);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                LOG.log(Level.WARNING, "Couldn't seed TLS session cache for FTPS data connection reuse via " + e.getClass().getSimpleName() + ": " + e.getMessage() + " (needs --add-opens java.base/sun.security.ssl=ALL-UNNAMED and --add-opens java.base/sun.security.util=ALL-UNNAMED on Java 9+); uploads to servers that require TLS session reuse on the data channel (e.g. vsftpd require_ssl_reuse) may fail.", e);
            }
        }
    }
}
