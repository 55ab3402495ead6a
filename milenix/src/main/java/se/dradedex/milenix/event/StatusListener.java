package se.dradedex.milenix.event;

/**
 * Receives status messages, such as those of the sharing web server.
 */
public interface StatusListener {

  public void statusChanged(String msg);
}
