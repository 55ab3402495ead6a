/*
 * Shows a single image full screen on the default screen, in an undecorated, always-on-top black
 * frame, scaled to fit and centred. showImage stores the image, stops the parent window from
 * taking focus or repainting, and then takes over the screen on the event thread. Pressing Escape
 * leaves full screen and gives the parent back its focus and repainting.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FullScreenPreview extends JFrame {
    private BufferedImage img = null;
    Window parent;

    public void showImage(BufferedImage img) {
        this.img = img;
        // Flushes pending drawing before the parent stops repainting.
        Toolkit.getDefaultToolkit().sync();
        parent.setFocusableWindowState(false);
        parent.setIgnoreRepaint(true);
        SwingUtilities.invokeLater(() -> {
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            gd.setFullScreenWindow(this);
            // Paints at once instead of waiting for a queued repaint.
            this.getRootPane().paintImmediately(0, 0, this.getWidth(), this.getHeight());
        });
    }
    
    public FullScreenPreview(Window parent) {
        this.parent = parent;
        setUndecorated(true);
        setBackground(Color.BLACK);
        setOpacity(0.999f);
        setAlwaysOnTop(true);
        getRootPane().putClientProperty("apple.awt.fullScreenable", Boolean.TRUE); // Mac OSX specific
        // Detect escape key to turn off
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                    // Passing null leaves full screen. The frame itself is not disposed.
                    gd.setFullScreenWindow(null);
                    parent.setFocusableWindowState(true);
                    parent.setIgnoreRepaint(false);
                }
            }
        });
        JPanel canvas = new JPanel() {
            @Override
            protected void paintComponent(@SuppressWarnings("hiding") Graphics g) {
                super.paintComponent(g);
                if (img != null) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // The smaller ratio makes the whole image fit. For a 1920x1080 panel and a
                    // 4000x3000 image, the ratios are 0.48 and 0.36, giving 1440x1080 drawn at
                    // x=240, y=0.
                    double scale = Math.min(((double) this.getWidth()) / img.getWidth(), ((double) this.getHeight()) / img.getHeight());
                    int w = (int) (img.getWidth() * scale);
                    int h = (int) (img.getHeight() * scale);
                    int x = (this.getWidth() - w) / 2;
                    int y = (this.getHeight() - h) / 2;
                    long start = System.currentTimeMillis();
                    g2.drawImage(img, x, y, w, h, this);
                    long elapsed = System.currentTimeMillis() - start;
                }
            }
        };
        canvas.setBackground(Color.BLACK);
        add(canvas);
        pack();
    }

    private static final String IMAGE_PATH = "/Users/someone/Pictures/sample.jpg";
    /**
     * ImageIO.read returns null when no registered reader can decode the file.
     */
    public static BufferedImage loadImage() throws IOException {
        return ImageIO.read(new File(IMAGE_PATH));
    }
}
