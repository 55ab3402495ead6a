/*
 * Paints a horizontal row of fixed-size segments twice per repaint. The first pass uses the full
 * maxValue at alpha 50 as a faint backdrop, and the second draws the current value at full alpha
 * on top. Segments from 75% of the row onward are red and the rest are green, and a disabled meter
 * paints gray shades at the same alphas. setValue repaints only when the value actually changes,
 * while setMaxValue always repaints.
 */
package net.milenix.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

import se.dradedex.milenix.MileNixColor;

/**
 * A simple VU meter, taking values between 0 and maxValue to visualize
 * a value with a VU meter.
 */
public class JVUMeter extends JComponent {

    private static final int PREF_WIDTH = 140;
    private static final int PREF_HEIGHT = 16;
    private static final int SEGMENT_WIDTH = 4;
    private static final int SEGMENT_SPACING = 2;
    /**
     * Each segment takes 6 px: 4 px drawn and a 2 px gap.
     */
    private static final int TOTAL_SEGMENT_WIDTH = SEGMENT_WIDTH + SEGMENT_SPACING;

    /**
     * Segments before this fraction of the segment count are green, and the rest are red.
     */
    private static final float RED_ZONE = 0.75f;

    private int maxValue = Short.MAX_VALUE;
    private int value;

    public JVUMeter(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.repaint();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int oldValue = this.value;
        this.value = value;
        if (value != oldValue) {
            this.repaint();
        }
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(PREF_WIDTH, PREF_HEIGHT);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(PREF_WIDTH, PREF_HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // For maxValue the half-segment rounding term makes the count at least totalSegments, so
        // the whole row is drawn faintly.
        paintSegments(g, maxValue, 50);
        paintSegments(g, value, 255);
    }

    private void paintSegments(Graphics g, int value, int alpha) {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        // Example: width 140, no insets, maxValue 32767. That gives 140/6 = 23 segments and red
        // from segment (int)(23*0.75) = 17. segRange is 1424, and value 16000 gives
        // 23*(16000+712)/32767 = 11 lit segments. Adding half a segment range rounds to the
        // nearest segment. Below 6 px there are no segments, and nothing is painted.
        int totalSegments = w / TOTAL_SEGMENT_WIDTH;
        if (totalSegments <= 0) {
            return;
        }
        int firstRedSegment = (int) (totalSegments * RED_ZONE);
        int segRange = maxValue / totalSegments;
        // A zero or small value rounds to no segments; for example, value 500 with segRange 1424
        // gives 23*1212/32767 = 0.
        int currentSegments = totalSegments * (value + segRange / 2) / maxValue;

        g.setColor(getPaintingColor(new Color(0, 255, 0, alpha)));
        // Green covers the lit segments below firstRedSegment, and the red loop starts exactly
        // there, so each segment is painted once.
        for (int i = 0; i < currentSegments && i < firstRedSegment; i++) {
            g.fillRect(in.left + i * TOTAL_SEGMENT_WIDTH, in.top, SEGMENT_WIDTH, h);
        }
        g.setColor(getPaintingColor(new Color(255, 0, 0, alpha)));
        for (int i = firstRedSegment; i < currentSegments; i++) {
            g.fillRect(in.left + i * TOTAL_SEGMENT_WIDTH, in.top, SEGMENT_WIDTH, h);
        }
    }

    private Color getPaintingColor(Color c) {
        if (isEnabled()) {
            return c;
        }
        // The grayLevel result fills all three channels and the alpha is kept, so the backdrop
        // pass stays faint.
        return new Color(MileNixColor.grayLevel(c), MileNixColor.grayLevel(c), MileNixColor.grayLevel(c), c.getAlpha());
    }
}
