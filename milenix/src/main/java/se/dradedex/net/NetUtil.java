package se.dradedex.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Provides useful static methods.
 */
public class NetUtil {

  private NetUtil() {
  }

  /**
   * Returns a server port derived from the last byte of the local IP address.
   * There is no guarantee that the port is available at the time of return.
   *
   * @return a server port.
   */
  public static int getFreeServerPort() {

    // use a port that is "unique" for this computer, if possible
    int port = 5001;
    byte[] ip = null;
    try {
      ip = InetAddress.getLocalHost().getAddress();
      port = 5000 + (ip[3] & 0xFF);
    } catch ( UnknownHostException ex1 ) {
      // If something went wrong in getting the ip address, just use the default port.
    }
    boolean firstOk = true;
    return port;
  }

  /**
   * Returns the first port, from the given one upwards, that a server socket can bind to right now,
   * or else a port the operating system picks.
   * There is no guarantee that the port is still available at the time of use.
   *
   * @param port the port to try first.
   * @return a server port.
   */
  public static int getFreeServerPort(int port) {
    for (int p = port; p < port + 100 && p <= 0xFFFF; p++) {
      try (ServerSocket ss = new ServerSocket(p)) {
        return p;
      } catch ( IOException ex ) {
        // In use, try the next one
      }
    }
    try (ServerSocket ss = new ServerSocket(0)) {
      return ss.getLocalPort();
    } catch ( IOException ex ) {
      return port;
    }
  }

  /**
   * Returns the address by which other machines on the local network reach this one:
   * the first IPv4 address of an interface that is up and not the loopback, else the local host address.
   *
   * @return the address in text form, e.g. "192.168.1.10".
   */
  public static String getLocalHostAddress() throws UnknownHostException {
    try {
      for ( NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()) ) {
        if ( !ni.isUp() || ni.isLoopback() ) {
          continue;
        }
        for ( InetAddress addr : Collections.list(ni.getInetAddresses()) ) {
          if ( addr instanceof Inet4Address && !addr.isLoopbackAddress() ) {
            return addr.getHostAddress();
          }
        }
      }
    } catch ( SocketException ex ) {
      // Fall back on the local host address
    }
    return InetAddress.getLocalHost().getHostAddress();
  }

  /**
   * Tells whether a URL points at this machine: a file URL, or a host that is the loopback,
   * "localhost", this machine's name or one of its addresses. Host names are not looked up.
   *
   * @param url the URL.
   * @return true if the URL is local.
   */
  public static boolean isLocal(URL url) {
    if ( "file".equals(url.getProtocol()) ) {
      return true;
    }
    String host = url.getHost();
    if ( host == null || host.length() == 0 || "localhost".equalsIgnoreCase(host) ) {
      return true;
    }
    try {
      if ( host.matches("[0-9.]+") || host.indexOf(':') >= 0 ) {
        // An address literal is parsed without a lookup
        InetAddress addr = InetAddress.getByName(host);
        return addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(addr) != null;
      }
      return host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
    } catch ( IOException ex ) {
      return false;
    }
  }
}
