package se.dradedex.net;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mortbay.http.BasicAuthenticator;
import org.mortbay.http.HashUserRealm;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.http.handler.SecurityHandler;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * A HTTP server backed by Jetty.
 * An instance of this class can be controlled (see {@link #start()} and {@link #stop()}) and to some extent configured, e.g., using {@link #setPort(int)}.
 */
public class JettyHttpServer {

  /**
   * URI to the ping service of the HTTP server.
   */
  public static final String PING_SERVLET_URI = "/PingServlet";

  /**
   * The underlying jetty HTTP server
   */
  protected HttpServer server;

  /**
   * The underlying jetty HTTP socket listener
   */
  protected SocketListener listener;

  /**
   * A list of the shares
   */
  private List shares = new LinkedList();

  /**
   * The thread used when shutting down the server
   */
  private Thread stopServerHook;

  /**
   * Constructs a new Jetty HTTP server.
   */
  public JettyHttpServer() {
    server = new HttpServer();
    listener = new SocketListener();

    server.addListener(listener);
  }

  /**
   * Sets the port which the HTTP server listens to.
   * @param port The port.
   */
  public void setPort( int port ) {
    listener.setPort(port);
  }

  /**
   * Sets the host (interface address) which the HTTP server listens to.
   * @param host The host name or address, or null for all interfaces.
   */
  public void setHost( String host ) {
    try {
      listener.setHost(host);
    } catch( UnknownHostException ex ) {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Gets the port which the HTTP server listens to.
   * @return The port.
   */
  public int getPort() {
    return listener.getPort();
  }

  /**
   * Sets the shares that are served by the web server.
   * @param shares The list of shares
   */
  public void setShares( List shares ) {
    // Sorting changes the caller's list in place and fails if it contains non-Share elements.
    Collections.sort(shares);
    this.shares = shares;

    // create the contexts

    int nShares = 0;
    for ( Iterator it = shares.iterator(); it.hasNext(); ) {
      Share share = ( Share )it.next();
      if ( share.active ) {
        nShares++;
      }
    }

    // One slot for each active share plus one trailing slot for the root context that holds the
    // ping servlet.
    HttpContext[] contexts = new HttpContext[nShares + 1];
    int i = 0;
    for ( Iterator it = shares.iterator(); it.hasNext(); ) {
      Share share = ( Share )it.next();

      if ( !share.active ) {
        continue;
      }

      HttpContext context = new HttpContext();
      context.setContextPath(share.uri);
      context.setResourceBase(share.localPath);

      // Protection applies only when both credentials are set; otherwise the share is served
      // openly even with passwordProtect on.
      if ( share.passwordProtect && share.userName != null && share.password != null ) {
        HashUserRealm hr = new HashUserRealm();
        // The realm is named after the share URI so each protected context finds its own
        // single-user realm.
        hr.setName(share.uri);
        hr.put(share.userName, share.password);

        server.addRealm(hr);
        context.addHandler(new SecurityHandler());
        context.setAuthenticator(new BasicAuthenticator());
        context.setRealmName(share.uri);

        SecurityConstraint sc = new SecurityConstraint();
        sc.setAuthenticate(true);

        // The "*" role accepts any authenticated user of the realm.
        sc.addRole("*");
        context.addSecurityConstraint("/", sc);
      }

      ResourceHandler rh = new ResourceHandler();
      // Directory listings are turned off, so only named files can be fetched.
      rh.setDirAllowed(false);
      context.addHandler(rh);
      contexts[i] = context;
      i++;
    }

    // The root context comes last so that the more specific share paths are placed before it.
    HttpContext context = new HttpContext();
    context.setContextPath("/");
    ServletHandler servlets = new ServletHandler();
    servlets.addServlet(PING_SERVLET_URI, "se.dradedex.net.PingServlet");
    context.addHandler(servlets);

    contexts[contexts.length - 1] = context;

    server.setContexts(contexts);

    // A running server has to restart to pick up the new contexts; failures are only printed.
    if ( server.isStarted() ) {
      try {
        server.stop();
        server.start();
      } catch( Exception ex ) {
        ex.printStackTrace(System.err);
      }
    }
  }

  /**
   * Gets a list with all the current shares used by the server.
   * @return The shares
   */
  public List getShares() {
    Collections.sort(shares);
    return shares;
  }

  /**
   * Starts the HTTP server.
   * @throws Exception when something goes wrong
   */
  public void start() throws Exception {
    server.start();

    // Ensures the server is stopped when the JVM exits, even if stop is never called.
    stopServerHook = new Thread() {
      public void run() {
        try {
          server.stop();
        } catch( InterruptedException ex ) {
          // ignore exceptions at shutdown time
        }
      }
    };
    Runtime.getRuntime().addShutdownHook(stopServerHook);
  }

  /**
   * Stops the HTTP server.
   * @throws InterruptedException when the HTTP server can't be stopped.
   */
  public void stop() throws InterruptedException {
    server.stop();
    // Removing the hook avoids a second stop at exit and leaking the thread reference.
    if ( stopServerHook != null ) {
      Runtime.getRuntime().removeShutdownHook(stopServerHook);
    }
    stopServerHook = null;
  }


  /**
   * Checks whether the HTTP server is running.
   * @return true if the server is running, false otherwise
   */
  public boolean isRunning() {
    return server.isStarted();
  }

}
