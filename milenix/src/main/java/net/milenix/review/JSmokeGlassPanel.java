/*
 * Draws a half-transparent dark rounded rectangle behind its content: init turns off opaque
 * painting and sets a translucent background, and paintComponent fills the whole panel with that
 * color.
 */
package net.milenix.review;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel with a dark smoked glass background. Has a slightly rounded corner.
 */
public class JSmokeGlassPanel extends JPanel {

    private static final int CORNER_RADIUS = 10;

    public JSmokeGlassPanel() {
        super(new BorderLayout());
        init();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Works on a copy so the rendering hints set below don't leak into the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();

        g.setColor(getBackground());

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.fillRoundRect(0, 0, getWidth(), getHeight(), CORNER_RADIUS, CORNER_RADIUS);

        g.dispose();
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setOpaque(false);
        // Alpha 127 of 255 lets about half of what lies behind show through.
        setBackground(new Color(64, 64, 64, 127));
    }

}
