/*
 * Draws a rounded-rectangle border with one-pixel insets on every side and reports itself as
 * non-opaque. The constructor fixes roundness and line color from the platform and from whether
 * the look and feel is named Dark. Painting checks that name again on each call. Under Dark it
 * only fills the shape with the UIManager panelColor, so lineColor goes unused. Otherwise a Mac
 * gets a faint fill and translucent outlines beneath the main outline.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

import se.dradedex.util.Platform;

public class CurvedLineBorder implements Border
{

    private int roundness;
    private Color lineColor;

    public CurvedLineBorder()
    {
        if (Platform.isMac())
        {
            roundness = 11;
            if ("Dark".equals(UIManager.getLookAndFeel().getName())) {
                lineColor = new Color( 200, 200, 200 );
            }
            else {
                lineColor = new Color(0, 0, 0, 25);
            }
        }
        else
        {
            roundness = 8;
            lineColor = new Color(0, 0, 0, 60);
        }
    }

    public CurvedLineBorder(Color lineColor)
    {
      // Runs the default constructor first, so roundness still follows the platform and only the
      // color is replaced.
      this();
      this.lineColor = lineColor;
    }

    @Override
    public void paintBorder(Component c, Graphics gg, int x, int y, int w, int h)
    {
        Graphics2D g = (Graphics2D) gg;
        if ("Dark".equals(UIManager.getLookAndFeel().getName())) { // NOI18N
          g.setColor(UIManager.getColor("panelColor"));
          g.fillRoundRect(x, y, w-1, h-1, roundness, roundness);
        } else {
          if (Platform.isMac())
          {
              // Alpha values out of 255 keep these layers nearly transparent, and overlapping
              // strokes darken where they meet.
              g.setColor(new Color(0, 0, 0, 7));
              g.fillRoundRect(x, y, w - 1, h - 1, roundness, roundness);
              g.setColor(new Color(0, 0, 0, 9));
              g.drawRoundRect(x, y + 1, w - 1, h - 2, roundness - 1, roundness - 1);
              g.drawRoundRect(x, y + 1, w - 1, h - 2, roundness - 1, roundness - 1);
              g.drawRoundRect(x, y + 2, w - 1, h - 3, roundness - 1, roundness - 1);
              g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, roundness - 1, roundness - 1);
              g.setColor(new Color(0, 0, 0, 25));
              g.drawLine(x + 6, y, x + w - 8, y);
              g.drawLine(x + 4, y, x + w - 4, y);
          }
          g.setColor(lineColor);
          // Width and height are one less than the area because a Graphics outline covers width +
          // 1 pixels; this keeps the right and bottom edges inside the border.
          g.drawRoundRect(x, y, w - 1, h - 1, roundness, roundness);
        }
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        return Platform.isMac() ? new Insets(1, 1, 1, 1) : new Insets(1, 1, 1, 1);
    }

    @Override
    public boolean isBorderOpaque()
    {
        return false;
    }
}
