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
  /** The colours of the system, for components that paint themselves. */
  public static final Color text = SystemColor.text;
  public static final Color textText = SystemColor.textText;
  public static final Color textInactiveText = SystemColor.textInactiveText;
  public static final Color textHighlight = SystemColor.textHighlight;
  public static final Color textHighlightText = SystemColor.textHighlightText;
  public static final Color control = SystemColor.control;
  public static final Color controlShadow = SystemColor.controlShadow;
  public static final Color controlDkShadow = SystemColor.controlDkShadow;
  /** Behind images shown at less than their area, and around them. */
  public static final Color imageBackground = darken(SystemColor.control, 10);
  public static final Color imageBorder = border;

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


  /**
   * Blends two colors: a ratio of 0 gives c1, a ratio of 1 gives c2, 0.85 gives mostly c2 tinted
   * by c1.
   */
  public static Color blend(Color c1, Color c2, double ratio) {
    double r1 = 1 - ratio;
    return new Color((int)(c1.getRed()*r1 + c2.getRed()*ratio), (int)(c1.getGreen()*r1 + c2.getGreen()*ratio),
        (int)(c1.getBlue()*r1 + c2.getBlue()*ratio), (int)(c1.getAlpha()*r1 + c2.getAlpha()*ratio));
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
