package se.dradedex.milenix.event;

/**
 * Empty implementation of {@link MileNixListener}; subclasses override the callbacks they need.
 */
public class MileNixAdapter implements MileNixListener {

  public void skinUIDisplayed(MileNixEvent e) {
  }

  public void skinUIHidden(MileNixEvent e) {
  }

  public void styleChanged(MileNixEvent e) {
  }

  public void skinChanged(MileNixEvent e) {
  }

  public void albumCreationStarted(MileNixEvent e) {
  }

  public void albumCreationFinished(MileNixEvent e) {
  }
}
