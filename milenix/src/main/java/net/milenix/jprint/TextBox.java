/*
 * Wraps text into lines no wider than a given width with LineBreakMeasurer, and either measures
 * the resulting block or draws it line by line at a given origin. Construction records the
 * paragraph bounds and the position of each '\n'. getSize and draw both restart the measurer at
 * the start and break lines the same way, at the width or at the next newline, so the measured
 * size matches what is drawn. A null text measures as zero and draws nothing. lineCount is only
 * valid after getSize has run.
 */
package net.milenix.jprint;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws and measures text wrapped to a given width.
 */
public class TextBox {
  //The "alignement" of the rectangle in which the Text will
  //be displayed
  public enum TextAlignment {
    LEFT,
    CENTERED,
    RIGHT
  }

  //The text to display. To have a multi font text, split your text
  //to different Strings, and create an AttributedString from it.
  private final AttributedString text;
  /**
   * Supplies the font render context used for measuring, and is also the drawing target.
   */
  private final Graphics2D g2d;

  private TextAlignment alignment = TextAlignment.CENTERED;
  /**
   * Stays -1 until getSize runs.
   */
  private int lineCount = -1;
  private LineBreakMeasurer lineMeasurer;
  private int paragraphStart;
  private int paragraphEnd;
  /**
   * Index of each newline plus a final end index; these are the hard limits given to nextLayout.
   */
  private Integer[] lineBreakIndexes;

  public TextBox(String s, Graphics2D g2d) {
    AttributedString as = null;
    if (s != null) {
      as = new AttributedString(s);
      // The whole string takes the graphics' current font, so the font must be set before
      // construction.
      as.addAttribute(TextAttribute.FONT, g2d.getFont());
    }
    this.text = as;
    this.g2d = g2d;
    init(g2d);
  }

  public TextBox(AttributedString text, Graphics2D g2d) {
    this.text = text;
    this.g2d = g2d;
    init(g2d);
  }

  private void init(Graphics2D g2d) {
    // The guard lets draw call init again without rebuilding the measurer.
    if (this.lineMeasurer == null && text != null) {
      AttributedCharacterIterator it = text.getIterator();
      paragraphStart = it.getBeginIndex();
      paragraphEnd = it.getEndIndex();
      FontRenderContext frc = g2d.getFontRenderContext();
      lineMeasurer = new LineBreakMeasurer(it, frc);
      lineBreakIndexes = getLineBreakIndexes(text.getIterator());
    }
  }

  protected Integer[] getLineBreakIndexes(AttributedCharacterIterator aci) {
    List<Integer> lineDelimiterList = new ArrayList<Integer>();
    for (char c = aci.first(); c != CharacterIterator.DONE; c = aci.next()) {
      if (c == '\n') {
        lineDelimiterList.add(aci.getIndex());
      }
    }
    // The last character's index, so that adding one to it gives the end index as the final limit.
    lineDelimiterList.add(aci.getEndIndex()-1);
    return lineDelimiterList.toArray(new Integer[lineDelimiterList.size()]);
  }

  public Dimension getSize(int breakWidth) {
    if (text == null) {
      return new Dimension(0, 0);
    }
    //initializations
    float drawPosY = 0;
    float maxWidth = 0;
    int currentBreak = 0;
    lineMeasurer.setPosition(paragraphStart);
    lineCount = 0;

    //Now, we can iterate over the text
    while (lineMeasurer.getPosition() < paragraphEnd) {
      lineCount++;
      // The limit is one past the next newline, so a line never runs across it; once the measurer
      // reaches the limit, the next break is used. For example, "ab\ncd" gives breaks {2, 4}:
      // limit 3 covers "ab\n" and limit 5 covers "cd".
      int limit = lineBreakIndexes[currentBreak].intValue() + 1;
      TextLayout layout = lineMeasurer.nextLayout(breakWidth,
                                                  limit,
                                                  false);

      if (lineMeasurer.getPosition() == limit)
        currentBreak++;

      // The height adds ascent, descent and leading for each line; the width is the widest visible
      // advance, which leaves out trailing whitespace.
      drawPosY += (layout.getAscent() + layout.getDescent() + layout.getLeading());
      float lineWidth = layout.getVisibleAdvance();
      if (lineWidth > maxWidth) {
        maxWidth = lineWidth;
      }
    }

    return new Dimension((int)Math.ceil(maxWidth), (int)Math.ceil(drawPosY));
  }

  public int getLineCount(int breakWidth) {
    // Runs the full measurement again to set lineCount.
    getSize(breakWidth);
    return lineCount;
  }

  public void draw(float x, float y, int breakWidth) {

    AffineTransform backup = g2d.getTransform();
    // Translated before the null check, so the transform is restored on both paths.
    g2d.translate(x, y);

    if (text == null) {
      g2d.setTransform(backup);
      return;
    }
    init(g2d);
    //initializations
    float drawPosY = 0;
    int currentBreak = 0;
    lineMeasurer.setPosition(paragraphStart);

    //Now, we can iterate over the text
    while (lineMeasurer.getPosition() < paragraphEnd) {
      int limit = lineBreakIndexes[currentBreak].intValue() + 1;
      TextLayout layout = lineMeasurer.nextLayout(breakWidth,
                                                  limit,
                                                  false);

      if (lineMeasurer.getPosition() == limit)
        currentBreak++;

      // Right-to-left lines end at the right edge of breakWidth; left-to-right lines start at 0.
      float drawPosX = layout.isLeftToRight()
          ? 0
          : breakWidth - layout.getAdvance();

      //Move y-coordinate by the ascent of the layout.
      drawPosY += layout.getLeading() + layout.getAscent();
      // The baseline sits at the accumulated leading plus ascent, and descent is added after,
      // which matches the line height used in getSize.
      layout.draw(g2d, drawPosX, drawPosY);
      drawPosY += layout.getDescent();
    }
    g2d.setTransform(backup);
  }

  public TextAlignment getAlignment() {
    return alignment;
  }

  public void setAlignment(TextAlignment alignment) {
    this.alignment = alignment;
  }
}
