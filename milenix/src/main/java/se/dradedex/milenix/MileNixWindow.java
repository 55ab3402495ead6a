/*
 * Contract for the main window: get and set the skin control panel, pack, run ui2Engine (which may
 * throw BeanBinderException), and register listeners.
 */
package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.util.BeanBinderException;

/**
 * The main window or frame.
 */
public interface MileNixWindow {
  public void setSkinUI(ControlPanel skinUI);
  public ControlPanel getSkinUI();
  public void pack();
  public void ui2Engine() throws BeanBinderException;
  public void addMileNixListener(MileNixListener listener);
}
