/*
 * Static factories for the Swing borders used across the user interface, from separators and
 * titled line borders to image frames. All titled borders go through one helper that, on Mac,
 * shrinks the title font and places the title above the line. Compound borders are nested so that
 * later array elements wrap earlier ones.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.component.CurvedLineBorder;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.NorthLineBorder;
import se.dradedex.component.StatusbarBorder;
import se.dradedex.util.Platform;

public class MileNixBorders {
  /**
   * The private constructor keeps the class from being instantiated outside itself.
   */
  private MileNixBorders() {
  }

  public static JSmartSeparator createSeparator() {
    return createSeparator("");
  }

  public static JSmartSeparator createSeparator(String text) {
    return new JSmartSeparator(text);
  }

  public static Border createTitledCurveBorder(String title) {
    return createTitledCurveBorder(title, true);
  }

  /**
   * extraSpace puts 6 pixels of empty space above the curved titled border, outside it; false adds
   * none.
   */
  public static Border createTitledCurveBorder(String title, boolean extraSpace) {
    Border outer = emptyBorder(extraSpace ? 6 : 0, 0, 0, 0);
    Border inner = curvedTitledBorder(title);
    return compound(outer, inner);
  }

  public static Border createNorthLineBorder() {
    return new NorthLineBorder();
  }

  public static Border createStatusbarBorder() {
    return new StatusbarBorder();
  }

  public static Border createTitledHeaderBorder(String title) {
    return titledBorder(title, createNorthLineBorder());
  }

  private static Border curvedTitledBorder(String title) {
    return titledBorder(title, new CurvedLineBorder());
  }

  private static Border compound(Border outer, Border inner) {
    return BorderFactory.createCompoundBorder(outer, inner);
  }

  private static Border emptyBorder(int top, int left, int bottom, int right) {
    return BorderFactory.createEmptyBorder(top, left, bottom, right);
  }

  private static Border titledBorder(String title, Border b) {
    TitledBorder titledBorder = BorderFactory.createTitledBorder(b, title);
    // Example: a 13 point title font becomes 11 points.
    if (Platform.isMac()) {
      // On Mac: slightly smaller title font, title placed above the border line
      Font f = titledBorder.getTitleFont();
      if (f == null) {
        f = UIManager.getFont("TitledBorder.font");
      } else {
        titledBorder.setTitleFont(f.deriveFont(f.getSize2D() - 2));
      }
      titledBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
    }
    return titledBorder;
  }

  /**
   * Returns a border that frames an image with a thin light gray edge surrounded by a 2 pixel
   * transparent margin.
   */
  public static Border createImageBorder() {
    Color veryLightGray = new Color(15526360);
    return createCompoundBorder(new Border[]{new LineBorder(veryLightGray, 1), BorderFactory.createLineBorder(new Color(0xffffff, true), 2)});
  }

  /**
   * Returns a border that frames an image with a thick edge in the text highlight color, to indicate that it is selected.
   */
  public static Border createSelectedImageBorder() {
    return new LineBorder(SystemColor.textHighlight, 3);
  }

  /**
   * Each later element becomes the outer border around everything built so far, so [A, B, C] gives
   * C around B around A. An empty array returns null, and a single element is returned unchanged.
   */
  public static Border createCompoundBorder(Border[] borders) {
    Border border = null;
    for (int i=0; i<borders.length; i++) {
      if (border == null) {
        border = borders[i];
      } else {
        border = BorderFactory.createCompoundBorder(borders[i], border);
      }
    }
    return border;
  }


}
