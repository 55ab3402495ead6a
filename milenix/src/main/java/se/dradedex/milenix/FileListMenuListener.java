package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * Notified when a file of a {@link JFileListMenu} is selected. The event's source is the
 * {@link JFileMenuItem} chosen.
 */
public interface FileListMenuListener extends EventListener {

  public void fileSelected(ActionEvent e);
}
