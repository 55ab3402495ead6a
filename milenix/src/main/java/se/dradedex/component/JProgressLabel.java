/*
 * A label that draws a filled bar over its text, spanning a percentage of its width; setting the
 * color or percent triggers a repaint.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 *
 * A JLabel that paints a progress bar over its content.
 * 
 */
public class JProgressLabel extends JLabel {

   private Color progressBarColor = Color.green.darker().darker();

   private int progressPercent = 0;

   public JProgressLabel(String text) {
      super(text);
   }

   public JProgressLabel(Icon image) {
      super(image);
   }

   public JProgressLabel() {
      // Blank spaces give the label a nonzero preferred width so the bar has room.
      super("          ");
   }

   public Color getProgressBarColor() {
      return progressBarColor;
   }

   public void setProgressBarColor(Color progressBarColor) {
      this.progressBarColor = progressBarColor;
      repaint();
   }

   public int getProgressPercent() {
      return progressPercent;
   }

   public void setProgressPercent(int progressPercent) {
      this.progressPercent = progressPercent;
      repaint();
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      g.setColor(progressBarColor);
      // The width is integer-scaled, so 200 px at 37% gives 74 px. The bar is inset 2 px at top
      // and bottom and is drawn after the text.
      g.fillRect(0, 2, getWidth() * progressPercent / 100, getHeight() - 4);
   }

}
