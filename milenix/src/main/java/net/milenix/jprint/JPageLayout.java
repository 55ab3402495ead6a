package net.milenix.jprint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A small picture of a page: its paper, the printable area and the image tiles laid out as the
 * print dialog prints them.
 */
public class JPageLayout extends JComponent {
  /**
   * The longest side of the drawn page in pixels.
   */
  private static final int PAGE_SIZE = 120;
  private PageFormat pageFormat;
  private PageLayout pageLayout;
  /**
   * The gap between tiles, in page units (points).
   */
  private final int gap;

  public JPageLayout(PageFormat pageFormat, PageLayout pageLayout, int gap) {
    this.pageFormat = pageFormat;
    this.pageLayout = pageLayout;
    this.gap = gap;
    setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
  }

  public void setPageFormat(PageFormat pageFormat) {
    this.pageFormat = pageFormat;
    revalidate();
    repaint();
  }

  public void setPageLayout(PageLayout pageLayout) {
    this.pageLayout = pageLayout;
    repaint();
  }

  @Override
  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    // Room for a page on its longest side, either orientation.
    return new Dimension(PAGE_SIZE + insets.left + insets.right, PAGE_SIZE + insets.top + insets.bottom);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    if (pageFormat == null || pageLayout == null) {
      return;
    }
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Insets insets = getInsets();
    int aw = getWidth() - insets.left - insets.right;
    int ah = getHeight() - insets.top - insets.bottom;
    double scale = Math.min(aw / pageFormat.getWidth(), ah / pageFormat.getHeight());
    int pw = (int) (pageFormat.getWidth() * scale);
    int ph = (int) (pageFormat.getHeight() * scale);
    int px = insets.left + (aw - pw) / 2;
    int py = insets.top + (ah - ph) / 2;

    // the paper with a shadow
    g.setColor(Color.gray);
    g.fillRect(px + 2, py + 2, pw, ph);
    g.setColor(Color.white);
    g.fillRect(px, py, pw, ph);
    g.setColor(Color.darkGray);
    g.drawRect(px, py, pw - 1, ph - 1);

    // Layouts are defined in landscape terms; in portrait rows and columns swap, as when printing.
    int rows = pageLayout.getRows();
    int cols = pageLayout.getCols();
    if (pageFormat.getOrientation() == PageFormat.PORTRAIT) {
      int t = rows;
      rows = cols;
      cols = t;
    }
    double ix = px + pageFormat.getImageableX() * scale;
    double iy = py + pageFormat.getImageableY() * scale;
    double iw = pageFormat.getImageableWidth() * scale;
    double ih = pageFormat.getImageableHeight() * scale;
    double sgap = gap * scale;
    double tw = (iw - sgap * (cols - 1)) / cols;
    double th = (ih - sgap * (rows - 1)) / rows;
    g.setColor(new Color(160, 176, 200));
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        g.fillRect((int) (ix + col * (tw + sgap)), (int) (iy + row * (th + sgap)),
            Math.max(1, (int) tw), Math.max(1, (int) th));
      }
    }
    g.dispose();
  }
}
