/*
 * Text field for a file path that, while unfocused, draws the text itself, preceded in gray by the
 * parent directory's absolute path when the typed path is relative. While focused it shows and
 * edits text the normal way. During the superclass paint of an unfocused field the document hides
 * its content, so the default rendering does not overlap the custom one. Leading and trailing
 * spaces are trimmed when focus is lost.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;

public class JFilePathField extends JSmartTextField {
    /**
     * Shown as a gray prefix only when it is absolute.
     */
    private File parentFile;
    /**
     * Updated only through setText, so typed edits reach it when focus loss calls setText with the
     * trimmed text.
     */
    private File file= new File("");
    private boolean hideText;
    
    public File getParentFile() {
        return parentFile;
    }

    public void setParentFile(File parentFile) {
        this.parentFile= parentFile;
        repaint();
    }

    public JFilePathField(int chars) {
        super(chars);

        init();
    }
    
    private void init() {
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Going through setText also refreshes file for the trimmed path.
                setText(getText().trim());
                repaint();
            }
        });
    }

    @Override
    protected Document createDefaultModel() {
        return new PlainDocument() {
            @Override
            public void getText(int offset, int length, Segment txt) throws BadLocationException {
                // Hide the text from the default painting while it is drawn by paintComponent
                if (hideText) {
                    // An empty segment makes the default view paint no characters.
                    super.getText(0, 0, txt);
                } else {
                    super.getText(offset, length, txt);
                }
            }
        };
    }
    
    @Override
    public void setText(String t) {
        file= new File(t);
        super.setText(t);
    }

    @Override
    public void paintComponent(Graphics g) {
        // Hidden only during the superclass paint and only without focus; reset afterwards so
        // other readers get the real text.
        hideText= !hasFocus();
        super.paintComponent(g);
        hideText= false;

        if (!hasFocus()) {
            Graphics2D g2d= (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            FontMetrics fm= g.getFontMetrics();
            int offset= 0;
            
            // Example: parent /home/u and text docs/a.txt draws /home/u/ in gray, then the text
            // shifted right by the prefix width.
            if (parentFile!=null&&parentFile.isAbsolute()&&!file.isAbsolute()) {
                g.setColor(Color.gray);

                String s= parentFile.getAbsolutePath();

                // A path already ending in the separator, such as a root, gets none added.
                if (!s.endsWith(File.separator)) {
                    s+= File.separatorChar;
                }
                
                Rectangle2D rect= fm.getStringBounds(s, g);
                offset= (int)rect.getWidth();
                
                LineMetrics lm= fm.getLineMetrics(s, g);
                // Centres vertically: baseline = ascent + (height - text height) / 2, e.g. 12 +
                // (24 - 16) / 2 = 16.
                g.drawString(s, 6, (int)(lm.getAscent()+(getHeight()-rect.getHeight())/2.0));
            }
            
            g.setColor(getForeground());
            String s= getText();

            Rectangle2D rect= fm.getStringBounds(s, g);
            LineMetrics lm= fm.getLineMetrics(s, g);
            // Starts 6 pixels in, after the prefix width when a prefix was drawn.
            g.drawString(s, 6+offset, (int)(lm.getAscent()+(getHeight()-rect.getHeight())/2.0));
        }
    }
}
