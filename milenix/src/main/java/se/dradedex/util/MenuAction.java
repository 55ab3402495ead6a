/*
 * Adjusts the SVG icons of menu actions on macOS so that they follow the system dark mode.
 */
package se.dradedex.util;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.Icon;

import se.dradedex.component.SVGIcon;
import se.dradedex.milenix.MacUtilities;

public class MenuAction extends AliasAction {
  /**
   * Read only once, when the class is loaded.
   */
  private static boolean isMacOsDarkMode;

  static {
    if (Platform.isMac())
      isMacOsDarkMode = MacUtilities.isMacOsDarkMode(); 
  }

  public MenuAction(final Action target) {
    super(target);
    adjustIcon();
  }

  private void adjustIcon() {
    Icon icon = (Icon)getValue("SmallIcon");
    if (icon instanceof SVGIcon && Platform.isMac()) {
      // Works on a clone, so the target's icon is left unchanged. Colour adaptation is turned off,
      // and the colours are inverted in dark mode.
      SVGIcon iconClone = ((SVGIcon)icon).cloneMe();
      iconClone.setAdaptColors(false);
      iconClone.setInvertColors(isMacOsDarkMode);
      super.putValue("SmallIcon", iconClone);
    } 
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    super.propertyChange(evt);
    // A new icon from the target is adjusted again.
    if (evt.getPropertyName().equals("SmallIcon"))
      adjustIcon(); 
  }
}
