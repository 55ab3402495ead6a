package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Glass pane of the main window that shows the preview image of a skin and style (or a text when
 * there is none) while the skin or style list is open.
 */
public class JSkinPreview extends JComponent {

  private Image image;
  private String text;

  public JSkinPreview() {
    setOpaque(false);
    setVisible(false);
  }

  /**
   * Shows the image of the given file.
   */
  public void setImage(File f) {
    image = new ImageIcon(f.getAbsolutePath()).getImage();
    text = null;
    repaint();
  }

  /**
   * Shows a text instead of an image.
   */
  public void setText(String text) {
    this.text = text;
    image = null;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    Dimension size = getSize();
    if (image != null && image.getWidth(this) > 0) {
      int w = image.getWidth(this);
      int h = image.getHeight(this);
      // Fit into two thirds of the window, never enlarging
      double scale = Math.min(1.0, Math.min(size.width * 2 / 3.0 / w, size.height * 2 / 3.0 / h));
      w = (int)(w * scale);
      h = (int)(h * scale);
      int x = (size.width - w) / 2;
      int y = (size.height - h) / 2;
      g2.setColor(new Color(0, 0, 0, 90));
      g2.fillRect(x - 4, y - 4, w + 8, h + 8);
      g2.drawImage(image, x, y, w, h, this);
    }
    else if (text != null) {
      g2.setFont(getFont() != null ? getFont().deriveFont(Font.BOLD, 14f) : new Font(Font.SANS_SERIF, Font.BOLD, 14));
      int w = g2.getFontMetrics().stringWidth(text) + 40;
      int h = g2.getFontMetrics().getHeight() + 30;
      int x = (size.width - w) / 2;
      int y = (size.height - h) / 2;
      g2.setColor(new Color(0, 0, 0, 160));
      g2.fillRoundRect(x, y, w, h, 16, 16);
      g2.setColor(Color.white);
      g2.drawString(text, x + 20, y + 15 + g2.getFontMetrics().getAscent());
    }
    g2.dispose();
  }
}
