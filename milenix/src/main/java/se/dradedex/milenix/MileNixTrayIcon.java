/*
 * System tray icon for the main window, with a popup menu holding open and exit actions. Exit asks
 * the main window whether to save the project first and quits only if that returns true.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.jdesktop.jdic.tray.TrayIcon;

public class MileNixTrayIcon extends TrayIcon {
  private static final long DOUBLE_CLICK_THRESHOLD = 500;
  private MileNixFrame mainWindow;
  private JPopupMenu popupMenu = new JPopupMenu();
  private Action openAction = new AbstractAction(Msg.get("edit.open")) {
    public void actionPerformed(ActionEvent e) {
      mainWindow.setVisible(true);
      mainWindow.setExtendedState(JFrame.NORMAL);
    }
  };
  private Action exitAction = new AbstractAction(Msg.get("ui.exitMenu")) {
    public void actionPerformed(ActionEvent e) {
      if (!mainWindow.askProjectSave(Msg.get("ui.exitMenu"))) {
        return;
      }
      System.exit(0);
    }
  };

  private long lastClick;
  
  public MileNixTrayIcon(MileNixFrame mainWindow) {
    super(mainWindow.icons.windowIcon, Msg.get("trayIcon.title"));
    this.mainWindow = mainWindow;
    popupMenu.add(openAction);
    popupMenu.add(new JSeparator());
    popupMenu.add(exitAction);
    setPopupMenu(popupMenu);
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Two tray action events less than 500 ms apart, by their timestamps, count as a double
        // click and reopen the window. lastClick moves on every event, so three quick clicks open
        // it twice.
        if (e.getWhen() - lastClick < DOUBLE_CLICK_THRESHOLD) {
          openAction.actionPerformed(null);
        }
        lastClick = e.getWhen();
      }
    });
  }
}
