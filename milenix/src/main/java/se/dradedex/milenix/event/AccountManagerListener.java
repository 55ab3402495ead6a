/*
 * Listener callback, taking no arguments, fired when a list of accounts has changed.
 */
package se.dradedex.milenix.event;

import java.util.EventListener;

public interface AccountManagerListener extends EventListener {
  
  public void accountListUpdated();
}
