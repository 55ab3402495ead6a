/*
 * Swing button that paints its own rounded vertical gradient behind the usual text and icon. Every
 * constructor ends in init, which stores the two gradient colors and a fixed border gray, removes
 * the border and turns off content-area filling, focus painting and opacity so the look and feel
 * draws nothing under the gradient. paintComponent fills the gradient first and then lets the
 * superclass draw the label on top. The setters change colors later and repaint.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Class to handle the specifics of a gradient button.
 * 
 *
 */
public class JGradientButton extends JButton {

    private Color topColor;
    private Color bottomColor;
    private Color borderColor;

    public JGradientButton(String text, Icon icon) {
        super(text, icon);
        init();
    }

    public JGradientButton(Action a) {
        super(a);
        init();
    }

    public JGradientButton(String text) {
        super(text);
        init();
    }

    public JGradientButton(Icon icon) {
        super(icon);
        init();
    }

    public JGradientButton() {
        init();
    }

    public JGradientButton(Color c1, Color c2) {
        init(c1, c2);
    }

    public JGradientButton(String text, Color c1, Color c2) {
        super(text);
        init(c1, c2);
    }

    public JGradientButton(String text, Icon icon, Color c1, Color c2) {
        super(text, icon);
        init(c1, c2);
    }

    private void init() {
        // Default gradient runs from pure white at the top to a light gray at the bottom.
        init(new Color(255, 255, 255), new Color(234, 235, 237));
    }

    private void init(Color c1, Color c2) {
        this.topColor = c1;
        this.bottomColor = c2;
        this.borderColor = new Color(167, 166, 170);
        setBorder(null);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
    }

    public void setTopColor(Color c1) {
        this.topColor = c1;
        repaint();
    }

    public void setBottomColor(Color c2) {
        this.bottomColor = c2;
        repaint();
    }
    
    public void setBorderColor(Color color) {
        this.borderColor = color;
        // Unlike init, which clears the border, this installs a one-pixel line border in the new
        // color; its insets then shrink the gradient area painted below.
        setBorder(BorderFactory.createLineBorder(borderColor));
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        // Width and height exclude the insets; for example a 100x30 button with a one-pixel border
        // gives w=98 and h=28, so the fill below starts at (2,2) and is 96x26.
        int h = getHeight() - in.top - in.bottom;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The gradient runs from the top inset down to the bottom inset, so topColor sits at the top
        // and bottomColor at the bottom. It is not cyclic, so the end colors hold beyond those points.
        GradientPaint gradient = new GradientPaint(in.left, in.top, topColor, in.left, in.top + h, bottomColor, false);
        g2.setPaint(gradient);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.fillRoundRect(in.left + 1, in.top + 1, w - 2, h - 2, 10, 10);
        // Runs after the fill so text and icon are drawn over the gradient; content-area filling
        // is off, so the superclass does not paint over it.
        super.paintComponent(g);
    }

    public static void main(String[] args) {

        JFrame f = new JFrame("test");
        f.add(new JGradientButton("We are testing", new Color(255, 255, 255), new Color(150, 150, 150)));
        f.pack();
        f.setVisible(true);

    }

}
