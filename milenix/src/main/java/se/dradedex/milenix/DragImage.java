package se.dradedex.milenix;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import se.dradedex.util.Platform;

/**
 * Renders components into translucent images, e.g. for drag previews.
 *
 */
class DragImage {
    /**
     * Paints the component into an image, scaled by the screen transform except on Mac.
     * @param template
     * @param gc
     * @return
     */
    public static Image fromComponent(JComponent template, GraphicsConfiguration gc) {
        double scaleX = 1d;
        double scaleY = 1d;

        AffineTransform transform = gc.getDefaultTransform();
        if (!Platform.isMac()) {
            scaleX = transform.getScaleX();
            scaleY = transform.getScaleY();
        }

        BufferedImage bi = gc.createCompatibleImage((int) (template.getWidth() * scaleX), (int) (template.getHeight() * scaleY), Transparency.TRANSLUCENT);
        Graphics2D g = bi.createGraphics();
        g.scale(scaleX, scaleY);
        try {
            template.paint(g);
        } finally {
            g.dispose();
        }
        return bi;
    }
}
