/*
 * Maps one TCP port on a UPnP internet gateway to this machine until the mapping is deleted or the
 * JVM exits. The constructor discovers gateways, takes the first and calls setMapping. setMapping
 * drops any earlier mapping and registers a shutdown hook that deletes the new one. The optional
 * listener gets a status message at each step.
 */
package se.dradedex.net;

import java.io.IOException;
import java.net.InetAddress;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public class PortMapping {
  
  private String description;
  private int port;
  private String externalAddress;
  private InternetGatewayDevice gateway;
  /**
   * Tracks whether the gateway holds the mapping for port, set from each add and delete result.
   */
  private boolean mapped = false;
  private Thread deletePortMappingHook;
  private PortMappingListener listener;
  
  public PortMapping(String description, int port) throws IOException, UPNPResponseException {
    this(description, port, null);
  }
  
  public PortMapping(String description, int port, PortMappingListener listener) throws IOException, UPNPResponseException {
    
    this.description = description;
    this.listener = listener;
    int discoveryTimeout = 5000; // 5 secs to receive a response from devices

    if (listener != null) {
      listener.statusChanged("Searching for gateway...");
    }
    InternetGatewayDevice[] IGDs = InternetGatewayDevice.getDevices(discoveryTimeout);
    // A null array counts as no gateway; the listener is told and the constructor throws
    // IOException.
    if (IGDs != null) {
      // With several gateways only the first is used; the count appears in the status message.
      gateway = IGDs[0];
      if (listener != null) {
        listener.statusChanged("Found device " + gateway.getIGDRootDevice().getModelName() + " out of " + IGDs.length + " devices");
      }

      System.out.println( "Gateway def loc: " + gateway.getIGDRootDevice().getDeviceDefLoc());

      setMapping(port);
    } else {
      if (listener != null) {
        listener.statusChanged("No UPnP enabled gateway found");
      }
      throw new IOException("No UPnP enabled gateway found");
    }
  }
  
  public int getPort() {
    return port;
  }
  
  public void setMapping(int port) throws UPNPResponseException, IOException {
    if (mapped) {
      deletePortMapping();
    }
    this.port = port;
    String localHostIP = InetAddress.getLocalHost().getHostAddress();
    // Maps the same port number externally and internally, TCP only; a false result registers no
    // hook.
    mapped =  gateway.addPortMapping(description, null, port, port, localHostIP, 0, "TCP");
    if (mapped) {
      // The hook passes removeHook as false, because a shutdown hook cannot be removed once
      // shutdown has begun.
      deletePortMappingHook = new Thread() {
        public void run() {
          deletePortMapping(false);
        }
      };
      Runtime.getRuntime().addShutdownHook(deletePortMappingHook);
      if (listener != null) {
        listener.statusChanged("Port " + port + " mapped to " + localHostIP);
      }
    }
  }
  
  public String getExternalAddress() throws IOException, UPNPResponseException {
    // Fetched from the gateway once and then cached.
    if (externalAddress == null) {
      externalAddress = gateway.getExternalIPAddress();
    }
    return externalAddress;
  }
  
  public boolean deletePortMapping() {
    return deletePortMapping(true);
  }
  
  private boolean deletePortMapping(boolean removeHook) {
    try {
      boolean success = gateway.deletePortMapping(null, port, "TCP");
      if (success && removeHook && deletePortMappingHook != null) {
        Runtime.getRuntime().removeShutdownHook(deletePortMappingHook);
        deletePortMappingHook = null;
      }
      // After a failed delete, mapped reads true.
      mapped = !success;
      if (success && listener != null) {
        listener.statusChanged("Deleted port mapping for port " + port);
      }
      return success;
    } catch (UPNPResponseException ex) {
    } catch (IOException ex) {
    }
    // Gateway errors are caught and reported as false, and mapped and the hook stay as they were.
    return false;
  }
  
}
