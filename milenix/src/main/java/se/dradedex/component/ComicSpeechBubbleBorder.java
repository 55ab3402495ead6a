/*
 * A Swing border that fills the component's background as a rounded speech bubble with a tail at
 * its top left, or mirrored to the top right, and optionally outlines it. The insets reserve the
 * tail width on the tail side, plus a margin taken from the corner radius, so content stays inside
 * the bubble.
 */
package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.border.Border;

public class ComicSpeechBubbleBorder implements Border {
    /**
     * A thickness of 0 turns off the outline drawing in paintBorder.
     */
    private int outlineThickness = 2;
    private Color outlineColor = Color.decode("#111111");
    // radius
    int r = 16;
    // tip width
    int tw = 22;
    // tip height
    int th = 22;
    
    boolean tipToRight = false;

    
    
    public ComicSpeechBubbleBorder() {
    }

    public ComicSpeechBubbleBorder(boolean tipToRight) {
        this.tipToRight = tipToRight;
    }

    public ComicSpeechBubbleBorder(boolean tipToRight, int outlineThickness, Color outlineColor) {
        this.tipToRight = tipToRight;
        this.outlineThickness = outlineThickness;
        this.outlineColor = outlineColor;
    }

    public boolean isTipToRight() {
        return tipToRight;
    }

    public void setTipToRight(boolean tipToRight) {
        this.tipToRight = tipToRight;
    }
    
    
    
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2d = (Graphics2D) g;
        RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHints(qualityHints);
        g2d.setPaint(c.getBackground());

        AffineTransform backup = g2d.getTransform();
        // The shape is sized and shifted by the stroke width so a centred outline stays in bounds.
        // Example: width 100 and thickness 2 give w 98 and a 1 px shift, so the stroke covers x 0
        // to 100.
        int w = width - outlineThickness;
        int h = height - outlineThickness;
        
        // Correct for stroke thickness
        g2d.translate(outlineThickness/2, outlineThickness/2);

        // Mirror horizontally so the tip ends up on the right side
        if (tipToRight) {
            // Translating by w and then scaling x by -1 maps each x to w - x, so the tail drawn at
            // x = 0 ends up at x = w.
            g2d.translate(w, 0);
            g2d.scale(-1, 1);
        }
        
        GeneralPath path = new GeneralPath();
        // The tail fills x 0..tw and y 0..th, and the body's left edge runs down at x = tw/2. With
        // the defaults, tw/2 and th/2 are both 11 by integer division.
        path.moveTo(tw / 2, th); // left point
        path.curveTo(tw / 2, th, tw / 2, th / 2, 0, 0); // top left
        path.curveTo(0, 0, 2*tw / 3, 0, tw, th / 2); // top mid
        path.curveTo(tw, th / 2, tw, 0, tw*2, 0); // top right
        path.lineTo(w-r, 0);
        path.curveTo(w-r, 0, w, 0, w, r); // top right
        path.lineTo(w, h-r);
        path.curveTo(w, h-r, w, h, w-r, h); // bottom right
        // The bottom edge stops at tw/2 + r so the bottom-left corner curve meets the body's left
        // edge.
        path.lineTo(tw/2 + r, h);
        path.curveTo(tw/2 + r, h, tw/2, h, tw/2, h-r); // bottom left
        path.lineTo(tw / 2, th); // left point

        path.closePath();
        g2d.fill(path);
        
        if (outlineThickness > 0) {
            g2d.setPaint(outlineColor);
            g2d.setStroke(new BasicStroke(outlineThickness));
            g2d.draw(path);

        }

        // Restoring the saved transform keeps later painting from being shifted or mirrored.
        g2d.setTransform(backup);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // With r = 16, integer division gives m = 10, so with the tail on the left the insets are
        // 10 top, 32 left, 10 bottom, 10 right.
        int m = 2 * r / 3;
        if (tipToRight) {
            return new Insets(m, m, m, tw + m);
        } else {
            return new Insets(m, tw + m, m, m);
        }
    }

    @Override
    public boolean isBorderOpaque() {
        // Not opaque, because the rounded corners and the area around the tail are left unpainted.
        return false;
    }
    
}
