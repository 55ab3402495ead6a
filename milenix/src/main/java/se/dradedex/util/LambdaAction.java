/*
 * Adapts a lambda, either an ActionListener or a Runnable, into a SmartAction, and can record
 * itself as the frame's last tool when fired.
 */
package se.dradedex.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import se.dradedex.component.SmartAction;
import se.dradedex.milenix.MileNixContext;

public class LambdaAction<T> extends SmartAction {
  private ActionListener listener;
  private Runnable runnable;
  private boolean track;

  public LambdaAction(final ActionListener listener) {
    this.listener = listener;
  }

  public LambdaAction(Runnable runnable) {
    this.runnable = runnable;
  }

  /**
   * Returns this action cast to T so that calls can be chained.
   */
  public T track() {
    track = true;
    return (T)this;
  }

  public LambdaAction(String name, ActionListener listener) {
    super(name);
    this.listener = listener;
  }

  public LambdaAction(String name, Runnable runnable) {
    super(name);
    this.runnable = runnable;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Tracking is recorded before the callback runs. The listener is used when present, otherwise
    // the runnable.
    if (track)
      MileNixContext.getInstance().getFrame().actions.setLastTool(this); 
    if (listener != null) {
      listener.actionPerformed(e);
    } else {
      runnable.run();
    } 
  }
}
