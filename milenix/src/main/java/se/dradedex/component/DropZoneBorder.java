/*
 * Paints a dashed rounded-rectangle outline in a set colour, or in the component's foreground when
 * none is given, and reports equal insets wide enough to clear both the stroke and the rounded
 * corners.
 */
package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.border.Border;

public class DropZoneBorder implements Border {

    private int radius = 8;
    private float lineWeight = 2.0f;
    private Color lineColor;

    private static final double COS45 = 1 / Math.sqrt(2);

    public DropZoneBorder() {
    }

    public DropZoneBorder(Color lineColor) {
        this.lineColor = lineColor;
    }

    public DropZoneBorder(int radius) {
        this.radius = radius;
    }

    public DropZoneBorder(int radius, int lineWeight) {
        this.radius = radius;
        this.lineWeight = lineWeight;
    }

    @Override
    public void paintBorder(Component c, Graphics g1, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) g1.create();

        g.translate(0.5, 0.5);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_NORMALIZE);

        if (lineColor != null) {
            g.setColor(lineColor);
        } else {
            g.setColor(c.getForeground());
        }

        Stroke dashed = new BasicStroke(lineWeight, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 4.0f, new float[]{8, 4}, 0.0f);
        g.setStroke(dashed);

        // Example: the default weight 2 gives m = (int) 1.25 = 1, so the outline sits one pixel
        // in, with an arc diameter of twice the radius.
        int m = (int) ((lineWeight + 0.5) / 2);
        g.drawRoundRect(x + m, y + m, width - 2 * m - 1, height - 2 * m - 1, radius * 2, radius * 2);

        g.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        int lineWeightSpace = (int) (lineWeight + 0.5);

        // h - radius is the gap between the box corner and the arc along the diagonal, and times
        // COS45 it becomes a per-side offset. Example for radius 8 and weight 2: h ≈ 11.31, a ≈
        // 3.31, x ≈ 2.34, radiusSpace = (int) 3.76 = 3, lineWeightSpace = 2, so every inset is 3.
        double h = Math.sqrt(2 * radius * radius);
        double a = h - radius;
        double x = a * COS45;

        int radiusSpace = (int) (x + lineWeight * COS45);
        int m = Math.max(lineWeightSpace, radiusSpace);
        return new Insets(m, m, m, m);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

}
