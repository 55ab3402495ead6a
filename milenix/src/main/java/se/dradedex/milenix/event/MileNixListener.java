package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Callbacks for the main window's skin, style and album creation events.
 */
public interface MileNixListener extends EventListener {

  public void skinUIDisplayed(MileNixEvent e);

  public void skinUIHidden(MileNixEvent e);

  public void styleChanged(MileNixEvent e);

  /**
   * Listeners are removed after this call, unless they implement {@link IsPersistent}.
   */
  public void skinChanged(MileNixEvent e);

  public void albumCreationStarted(MileNixEvent e);

  public void albumCreationFinished(MileNixEvent e);
}
