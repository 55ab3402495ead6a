package net.milenix.filters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.milenix.ModifiesSize;
import se.dradedex.milenix.Msg;

/**
 * Crops the image to the rectangle dragged with the mouse on the edit-mode image. The rectangle is
 * kept as fractions of the image size; the whole image until one is dragged.
 */
public class CroppingFilterPlugin extends AbstractImageFilter implements ModifiesSize {

    private double x = 0, y = 0, width = 1, height = 1;
    private transient double startX, startY;

    public CroppingFilterPlugin() {
        super("cropping");
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public boolean isPrescale() {
        return true;
    }

    @Override
    protected void addControls(JPanel panel) {
        panel.add("br", new JLabel(Msg.get("filters.cropping.help")));
    }

    public Dimension getModifiedSize(Dimension dim, Map vars) {
        return new Dimension(Math.max(1, (int) Math.round(width * dim.width)), Math.max(1, (int) Math.round(height * dim.height)));
    }

    public BufferedImage renderImage(BufferedImage bi) {
        Dimension size = getModifiedSize(new Dimension(bi.getWidth(), bi.getHeight()), null);
        int left = Math.min((int) Math.round(x * bi.getWidth()), bi.getWidth() - size.width);
        int top = Math.min((int) Math.round(y * bi.getHeight()), bi.getHeight() - size.height);
        BufferedImage out = new BufferedImage(size.width, size.height, intType(bi));
        Graphics2D g = out.createGraphics();
        g.drawImage(bi, -left, -top, null);
        g.dispose();
        return out;
    }

    /**
     * The whole image with the rectangle drawn on it.
     */
    @Override
    protected BufferedImage renderPreview(BufferedImage bi) {
        Graphics2D g = bi.createGraphics();
        int left = (int) Math.round(x * bi.getWidth()), top = (int) Math.round(y * bi.getHeight());
        int w = (int) Math.round(width * bi.getWidth()) - 1, h = (int) Math.round(height * bi.getHeight()) - 1;
        g.setColor(Color.black);
        g.drawRect(left, top, w, h);
        g.setColor(Color.white);
        g.drawRect(left + 1, top + 1, w - 2, h - 2);
        g.dispose();
        return bi;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Dimension size = getImageSize();
        startX = fraction(e.getX(), size.width);
        startY = fraction(e.getY(), size.height);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        Dimension size = getImageSize();
        double endX = fraction(e.getX(), size.width), endY = fraction(e.getY(), size.height);
        if (endX != startX && endY != startY) {
            x = Math.min(startX, endX);
            y = Math.min(startY, endY);
            width = Math.abs(endX - startX);
            height = Math.abs(endY - startY);
            showPreview();
        }
    }

    private static double fraction(int position, int length) {
        return Math.max(0, Math.min(1, position / (double) length));
    }
}
