/*
 * Text field that, while its text is empty, paints a gray italic hint over its normal rendering.
 * Losing focus trims surrounding whitespace, so text made only of spaces becomes empty and the
 * hint shows again.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class JBackgroundTextField extends JSmartTextField {
	private String backgroundText;

	/** Get the currently text that will be painted while the text field is empty */
	public String getBackgroundText() {
		return backgroundText;
	}

	/** 
	 * Set the background text to be painted while the text field is empty 
	 * 
	 */
	public void setBackgroundText(String backgroundText) {
		this.backgroundText = backgroundText;
		repaint();
	}

	public JBackgroundTextField(int chars) {
		super(chars);
		init();
	}

	private void init() {
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				repaint();
			}

			public void focusLost(FocusEvent e) {
				// Trimming here is what lets whitespace-only input count as empty in
				// paintComponent.
				setText(getText().trim());
				repaint();
			}   
		});
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (getText().equals("") && backgroundText != null) {
			Graphics2D g2d = (Graphics2D) g;

			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.gray);

			Font originalFont = g.getFont();

			g.setFont(originalFont.deriveFont(Font.ITALIC));
			FontMetrics fm = g.getFontMetrics();

			String s = backgroundText;

			Rectangle2D rect  = fm.getStringBounds(s, g);
			LineMetrics lm = fm.getLineMetrics(s, g);

			// Drawn 6 pixels from the left. The baseline is the ascent plus half the spare height:
			// with height 20, string height 14 and ascent 11, y is 11 + 3 = 14.
			g.drawString(s, 6, (int) (lm.getAscent() + (getHeight()-rect.getHeight())/2D));
			
			// The caller's Graphics is reused for later painting, so the regular font is put back.
			g.setFont(originalFont);
		}
	}     
}
