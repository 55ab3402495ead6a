package se.dradedex.component;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A simple label that ignores mouse clicks, presses and releases.
 * Thus an underlying component, such as a glass pane, will handle
 * those mouse events.
 * 
 */
public class JSilentLabel extends JLabel {

   public JSilentLabel(Icon image) {
      super(image);
   }

   public JSilentLabel(String text, Icon icon,
           int horizontalAlignment) {
      super(text, icon, horizontalAlignment);
   }

   public JSilentLabel(String text) {
      super(text);
   }

   public JSilentLabel() {
      super();
   }

   @Override
   protected void processMouseEvent(MouseEvent e) {
      int id = e.getID();
      // Click, press and release are dropped without processing here. Enter, exit and other mouse
      // events go through as usual.
      switch (id) {
         case MouseEvent.MOUSE_CLICKED:
         case MouseEvent.MOUSE_PRESSED:
         case MouseEvent.MOUSE_RELEASED:
            break;
         default:
            super.processMouseEvent(e);
      }
   }

}
