/*
 * An action invoked through actionPerformed(e, listener) can reach that listener via
 * getStateListener during the call; a plain actionPerformed(e) call sees null.
 */
package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

public abstract class SlowAction extends AbstractAction {

  private PropertyChangeListener stateListener;

  protected PropertyChangeListener getStateListener() {
    return stateListener;
  }

  public void actionPerformed(ActionEvent e, PropertyChangeListener stateListener) {
    this.stateListener = stateListener;
    actionPerformed(e);
    this.stateListener = null;
  }
}
