package se.dradedex.net;

/**
 * Receives the status messages of a {@link PortMapping}, such as the gateway found or the port mapped.
 */
public interface PortMappingListener {

  public void statusChanged(String msg);
}
