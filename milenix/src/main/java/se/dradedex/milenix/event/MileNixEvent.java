package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * Event sent to {@link MileNixListener}s; the source is the component that fired it.
 */
public class MileNixEvent extends EventObject {

  public MileNixEvent(Object source) {
    super(source);
  }
}
