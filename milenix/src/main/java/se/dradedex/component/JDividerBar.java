/*
 * Thin vertical separator line drawn in the look-and-feel separator colour, centred horizontally
 * inside the insets. It is fixed at 3 pixels wide and prefers 12 pixels high, but may stretch
 * vertically.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class JDividerBar extends JComponent {
    private Dimension prefSize= new Dimension(3, 12);
    private Color lineColor= UIManager.getColor("Separator.foreground");

    @Override
    protected void paintComponent(Graphics g2d) {
        super.paintComponent(g2d);

        Graphics2D g= (Graphics2D)g2d;
        Insets in= getInsets();

        g.setColor(lineColor);
        // With the default width of 3 the line sits at x = 1, running from the top inset down to
        // the height minus the bottom inset.
        g.drawLine(getWidth() / 2, in.top, getWidth() / 2, getHeight() - in.bottom);
    }

    @Override
    public Dimension getPreferredSize() {
        return prefSize;
    }

    @Override
    public Dimension getMinimumSize() {
        return prefSize;
    }

    @Override
    public Dimension getMaximumSize() {
        Dimension maxSize= super.getMaximumSize();
        // Keeps the inherited maximum height but caps the width, so layouts can stretch the bar
        // tall but never wide.
        maxSize.width= prefSize.width;
        return maxSize;
    }
}
