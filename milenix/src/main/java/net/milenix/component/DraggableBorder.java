/*
 * Paints a grip of three short parallel lines near the right edge of a list cell and reserves
 * inset space for it. Vertical strokes are drawn for horizontal layouts and horizontal strokes
 * otherwise. The small flag halves the scale. getInstance keeps one cached border and replaces it
 * whenever the requested flags differ from the cached ones.
 */
package net.milenix.component;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * Border adorner for draggable list cells
 */
class DraggableBorder implements Border {

    private static DraggableBorder instance;

    public static DraggableBorder getInstance(boolean horizontal, boolean small) {
        // Only one instance is cached, so alternating between flag combinations builds a new
        // border on each switch.
        if (instance == null || instance.horizontal != horizontal || instance.small != small)
            instance = new DraggableBorder(horizontal, small);
        return instance;
    }

    private DraggableBorder(boolean horizontal, boolean small) {
        this.horizontal = horizontal;
        this.small = small;
        this.scale = small ? 1 : 2;
        // The right inset leaves room for the knob plus its margins: small gives 2,2,2 and
        // 5*1*2+9=19 on the right; large gives 4,4,4 and 5*2*2+9=29.
        borderInsets = new Insets(scale * 2, scale * 2, scale * 2, KNOB_MARGIN * scale * 2 + KNOB_SIZE);
    }

    private static final int KNOB_SIZE = 9;
    private static final int KNOB_MARGIN = 5;
    private final boolean horizontal;
    private final boolean small;
    private final int scale;
    private final Insets borderInsets;

    @Override
    public void paintBorder(Component c, Graphics g2d, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) g2d;
        // Drawing coordinates below are relative to the border's own origin.
        g.translate(x, y);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // Stroke width follows the font size, so an 11-point font gives a 1-pixel line.
        g.setStroke(new BasicStroke(g.getFont().getSize2D() / 11.0f));
        int nLines = 3;
        int spacing = 3;
        // Three lines spaced 3 apart span (3-1)*3 = 6 pixels.
        int knobHeight = (nLines - 1) * spacing;
        if (horizontal) {
            int knobY = (height - KNOB_SIZE) / 2;
            for (int i = 0; i < nLines; i++) {
                // Vertical strokes sit at x offsets 0, 3 and 6 from the knob's left edge, which
                // lies KNOB_MARGIN*scale+9 pixels in from the right.
                g.drawLine(width - KNOB_MARGIN * scale - KNOB_SIZE + spacing * i, knobY, width - KNOB_MARGIN * scale - KNOB_SIZE + spacing * i, knobY + knobHeight);
            }
        } else {
            int knobY = (height - knobHeight) / 2;
            for (int i = 0; i < nLines; i++) {
                // Each horizontal stroke is 9 pixels long and ends KNOB_MARGIN*scale pixels from
                // the right edge, stacked 3 pixels apart around the vertical centre.
                g.drawLine(width - KNOB_MARGIN * scale - KNOB_SIZE, knobY + spacing * i, width - KNOB_MARGIN * scale, knobY + spacing * i);
            }
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return borderInsets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
