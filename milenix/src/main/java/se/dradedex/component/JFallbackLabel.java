/*
 * Checks on every paint, before painting, whether the current font can render the whole text by
 * using Font.canDisplayUpTo, which returns -1 when every character is displayable. If it cannot,
 * the font is put aside and the construction-time font is used; once the font put aside can render
 * the text again it is set back.
 */
package se.dradedex.component;

import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * JFallbackLabel falls back to the label's original font if the current
 * font cannot display the text.
 */
public class JFallbackLabel extends JLabel {
    /**
     * Captured after the superclass constructor, so it is the font the label started with.
     */
    private final Font defaultFont;
    /**
     * The font put aside while the fallback is in use; null once it has been restored.
     */
    private Font suppressedFont;
    
    public JFallbackLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        
        defaultFont= getFont();
        suppressedFont= getFont();
    }
    
    public JFallbackLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);

        defaultFont= getFont();
        suppressedFont= getFont();
    }
    
    public JFallbackLabel(String text) {
        super(text);

        defaultFont= getFont();
        suppressedFont= getFont();
    }
    
    public JFallbackLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);

        defaultFont= getFont();
        suppressedFont= getFont();
    }
    
    public JFallbackLabel(Icon image) {
        super(image);

        defaultFont= getFont();
        suppressedFont= getFont();
    }
    
    public JFallbackLabel() {
        defaultFont= getFont();
        suppressedFont= getFont();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        if (!isFont(defaultFont)) {
            // A null text never triggers the fallback.
            if (getText()!=null&&getFont().canDisplayUpTo(getText())!=-1) {
                suppressedFont= getFont();
                setFont(defaultFont);
            }
        } else {
            /**
             * Restore the suppressed font once it can display the text.
             */
            if (suppressedFont!=null&&getText()!=null&&suppressedFont.canDisplayUpTo(getText())==-1) {
                setFont(suppressedFont);
                suppressedFont= null;
            }
        }

        super.paintComponent(g);
    }

    private boolean isFont(Font f) {
        // Compares face names only, so the same face at another size or style still counts as the
        // default.
        return f.getFontName().equals(getFont().getFontName());
    }
}
