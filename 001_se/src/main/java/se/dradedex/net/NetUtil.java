package se.dradedex.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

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
}
