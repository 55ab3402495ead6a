/*
 * Lists the flag colours an item can carry. Each has a localized name and a square icon drawn at
 * run time: NoFlag as an outline, the others filled, optionally inside a selection frame.
 */
package se.dradedex.milenix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.util.Platform;

/**
 * Instances represent a flag color.
 * Each flag also has an icon.
 */
public enum Flag {

  /** No flag. */
  NoFlag("small.flag.empty", Color.black),

  /** Red. */
  Select("small.flag.red", new Color(232,49,46)),

  /** Yellow. */
  Second("small.flag.yellow", new Color(236,187,79)),

  /** Blue. */
  Review("small.flag.blue", new Color(72,171,233)),

  /** Green. */
  Approved("small.flag.green", new Color(80, 177,70));

  private Icon icon;
  private Icon selectedIcon;
  private final Color color;


  Flag(String iconName, Color color) {
    this.color = color;
  }

  @Override
  public String toString() {
    // The display name uses the key "flag." plus the lower-cased constant name, such as
    // "flag.review" for Review.
    return Msg.get("flag."+name().toLowerCase());
  }

  public Icon getIcon() {
    // Built once per constant, at 16 px with a black frame. getIcon(int, boolean) draws a new
    // image on every call.
    if (icon == null)
      icon = getIcon(16, false);
    return icon;
  }

  public Icon getSelectedIcon() {
    if (selectedIcon == null)
      selectedIcon = getIcon(16, true);
    return selectedIcon;
  }

  public Icon getIcon(int size, boolean selected) {
    return getIcon(size, selected, Color.black);
  }

  /**
   * @param frameColor the color of the selection frame and of the NoFlag outline
   */
  public Icon getIcon(int size, boolean selected, Color frameColor) {
    BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g = bi.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (Platform.isMac())
      g.translate(-0.5, -0.5);
    g.setColor(this == NoFlag ? frameColor : color);
    // For size 16: side 12, margin 2 and corner radius 6, so the square is centred with 2 pixels
    // free on each side.
    int side = (int) (size*0.75);
    int margin = (size-side)/2;
    int radius = side/2;
    if (this == NoFlag)
      g.drawRoundRect(margin, margin, side, side, radius, radius);
    else
      g.fillRoundRect(margin, margin, side, side, radius, radius);
    // The frame retraces the same square with a 2-pixel stroke. Off Mac the half-pixel shift is
    // applied only here, since on Mac it came before the fill.
    if (selected) {
      if (!Platform.isMac())
        g.translate(-0.5, -0.5);
      g.setColor(frameColor);
      g.setStroke(new BasicStroke(2f));
      g.drawRoundRect(margin, margin, side, side, radius, radius);
    }
    g.dispose();
    return new ImageIcon(bi);
  }
}
