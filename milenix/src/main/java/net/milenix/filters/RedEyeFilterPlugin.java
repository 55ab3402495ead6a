/*
 * Recolors pixels inside a circle whose center comes from a mouse click and whose radius comes
 * from a slider. Center and radius are stored as fractions, so the same settings apply to the
 * preview and to a full-size render. The preview runs the full render and then outlines the circle
 * in white.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * Reduces the red inside a circle clicked on the image: a pixel whose red outweighs its green and
 * blue gets the mean of those two as its red. The circle's center and radius are fractions of the
 * image's width and height.
 */
public class RedEyeFilterPlugin extends AbstractImageFilter {

    /**
     * A center of -1 means no click yet; renderImage then returns the input unchanged.
     */
    private double centerX = -1, centerY = -1, radius = 0.03;

    public RedEyeFilterPlugin() {
        super("redEye");
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        this.centerX = centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public void setCenterY(double centerY) {
        this.centerY = centerY;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isPrescale() {
        return true;
    }

    @Override
    protected void addControls(JPanel panel) {
        panel.add("br", new JLabel(Msg.get("filters.redEye.help")));
        addSlider(panel, "radius", 1, 20, (int) Math.round(radius * 100), v -> radius = v / 100.0);
    }

    public BufferedImage renderImage(BufferedImage bi) {
        if (centerX < 0) {
            return bi;
        }
        bi = toIntRGB(bi);
        int w = bi.getWidth(), h = bi.getHeight();
        int[] pixels = getPixels(bi);
        // The radius is a fraction of the width on both axes, so the area stays a circle. Example:
        // width 1000 and radius 0.03 give r = 30 pixels.
        double cx = centerX * w, cy = centerY * h, r = radius * w;
        // Only the circle's bounding box, clipped to the image, is visited; the distance test
        // below rejects its corners.
        for (int y = Math.max(0, (int) (cy - r)); y < Math.min(h, cy + r + 1); y++) {
            for (int x = Math.max(0, (int) (cx - r)); x < Math.min(w, cx + r + 1); x++) {
                int p = pixels[y * w + x];
                int red = (p >> 16) & 0xff, green = (p >> 8) & 0xff, blue = p & 0xff;
                // Example: red 200, green 60, blue 40 passes because 200 > 75, and red becomes (60
                // + 40) / 2 = 50.
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r && red > (green + blue) * 0.75) {
                    // The mask clears only the red byte, keeping alpha, green and blue.
                    pixels[y * w + x] = (p & 0xff00ffff) | ((green + blue) / 2) << 16;
                }
            }
        }
        return setPixels(bi, pixels);
    }

    /**
     * The result with the circle drawn around it.
     */
    @Override
    protected BufferedImage renderPreview(BufferedImage bi) {
        bi = renderImage(bi);
        if (centerX >= 0) {
            int r = (int) Math.round(radius * bi.getWidth());
            Graphics2D g = bi.createGraphics();
            g.setColor(Color.white);
            // The oval uses the same center and width-based radius as renderImage, rounded to
            // whole pixels.
            g.drawOval((int) Math.round(centerX * bi.getWidth()) - r, (int) Math.round(centerY * bi.getHeight()) - r, 2 * r, 2 * r);
            g.dispose();
        }
        return bi;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        Dimension size = getImageSize();
        // Click coordinates are divided by the displayed image size, giving fractions that fit any
        // resolution.
        centerX = e.getX() / (double) size.width;
        centerY = e.getY() / (double) size.height;
        showPreview();
    }
}
