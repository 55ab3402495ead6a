/*
 * Rotates by the stored angle and crops to the largest rectangle of the same proportions that lies
 * inside the turned image. getModifiedSize computes that size, and renderImage draws the rotated
 * source centered on a canvas of that size.
 */
package net.milenix.filters;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JPanel;

import se.dradedex.milenix.ModifiesSize;

/**
 * Rotates the image by a small angle (degrees, clockwise) and crops it to the largest rectangle of
 * the same proportions that the turned image fills.
 */
public class StraightenFilterPlugin extends AbstractImageFilter implements ModifiesSize {

    private double angle;

    public StraightenFilterPlugin() {
        super("straighten");
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public boolean isPrescale() {
        return true;
    }

    @Override
    protected void addControls(JPanel panel) {
        // Slider positions are tenths of a degree, so -100 to 100 give -10 to 10 degrees.
        addSlider(panel, "angle", -100, 100, (int) Math.round(angle * 10), v -> angle = v / 10.0);
    }

    public Dimension getModifiedSize(Dimension dim, Map vars) {
        // The absolute angle is used, so turning either way gives the same crop.
        double a = Math.abs(Math.toRadians(angle)), cos = Math.cos(a), sin = Math.sin(a);
        // A rectangle scaled by k and turned back needs k(w cos + h sin) by k(w sin + h cos) of
        // room. Example: 100 by 100 at 10 degrees gives a scale of about 0.863, so 86 by 86.
        double scale = Math.min(dim.width / (dim.width * cos + dim.height * sin), dim.height / (dim.width * sin + dim.height * cos));
        return new Dimension(Math.max(1, (int) (dim.width * scale)), Math.max(1, (int) (dim.height * scale)));
    }

    public BufferedImage renderImage(BufferedImage bi) {
        if (angle == 0) {
            return bi;
        }
        Dimension size = getModifiedSize(new Dimension(bi.getWidth(), bi.getHeight()), null);
        BufferedImage out = new BufferedImage(size.width, size.height, intType(bi));
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Moving the origin to the output's center and drawing the source centered on it makes the
        // rotation turn about both centers, so the crop is symmetric.
        g.translate(size.width / 2.0, size.height / 2.0);
        g.rotate(Math.toRadians(angle));
        g.drawImage(bi, -bi.getWidth() / 2, -bi.getHeight() / 2, null);
        g.dispose();
        return out;
    }
}
