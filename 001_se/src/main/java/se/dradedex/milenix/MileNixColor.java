package se.dradedex.milenix;

import java.awt.Color;
import java.awt.SystemColor;

public class MileNixColor {
  /**
   * An alpha of 70 out of 255 keeps the rubber band mostly see-through.
   */
  public static final Color rubberBand = new Color(SystemColor.textHighlight.getRed(),
      SystemColor.textHighlight.getGreen(), SystemColor.textHighlight.getBlue(), 70);
  public static final Color albumHighlight = dilute(SystemColor.textHighlight, 20);
  public static final Color albumHover = dilute(SystemColor.textHighlight, 19);
  public static final Color albumButtonsBackground = dilute(SystemColor.textHighlight, 100);
  public static final Color border = new Color(165, 165, 165);

  private MileNixColor() {
  }

  /**
   * Converts the given color to its equivalent gray level. The result will be a number in the
   * range [0 .. 255].
   */
  public static int grayLevel(Color c) {
    // The weights sum to 100, so white (255, 255, 255) gives (7650 + 15045 + 2805) / 100 = 255.
    return (c.getRed()*30 + c.getGreen()*59 + c.getBlue()*11)/100;
  }

  /**
   * Darkens the color by the specified percentage. A value of 0 does not modify the color,
   * while a value of 100 will return black.
   */
  public static Color darken(Color c, int percent) {
    int left = 100 - percent;
    // percent must stay within 0..100, or the Color constructor rejects the components. Example:
    // red 200 with percent 25 gives 200 * 75 / 100 = 150. Alpha is kept.
    return new Color(c.getRed()*left/100, c.getGreen()*left/100, c.getBlue()*left/100, c.getAlpha());
  }

  /**
   * Blends two colors by averaging their RGB and alpha values.
   */
  public static Color blend(Color c1, Color c2) {
    return new Color((c1.getRed() + c2.getRed())/2, (c1.getGreen() + c2.getGreen())/2,
        (c1.getBlue() + c2.getBlue())/2, (c1.getAlpha() + c2.getAlpha())/2);
  }


  // Reduces the Impact of the color by blending it with the background color
  private static Color dilute(Color c, int distance) {
    int targetLevel = grayLevel(SystemColor.text);
    // Each blend roughly halves the gray-level gap to the text background, and the loop stops once
    // the gap is within distance.
    while (Math.abs(targetLevel - grayLevel(c)) > distance) {
      c = blend(c, SystemColor.text);
    }
    return c;
  }
}
