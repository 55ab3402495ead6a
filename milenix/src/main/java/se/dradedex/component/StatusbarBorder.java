/*
 * Paints a top border as horizontal lines that darken step by step from the system window colour
 * toward the top edge.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.Border;

public class StatusbarBorder implements Border {

    public StatusbarBorder() {
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color color = SystemColor.window;
        // i runs from 3 down to 0, darkening once per line. A channel of 255 gives 229 at y+3,
        // then 206, 185 and 166 at y.
        for (int i = 3; i >= 0; i--) {
            color = darker(color);
            g.setColor(color);
            g.drawLine(x, y + i, w - 1, y + i);
        }
    }

    private Color darker(Color c) {
        // Each channel is cut to 90% and the fraction truncated. The colour made this way is
        // opaque.
        float FACTOR = 0.9f;
        return new Color(
                (int) (c.getRed() * FACTOR),
                (int) (c.getGreen() * FACTOR),
                (int) (c.getBlue() * FACTOR));
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(3, 0, 0, 0);

    }

    public boolean isBorderOpaque() {
        return false;
    }
}
