/*
 * Shows a single preview, either an image or a line of text, inside a bordered label on a
 * transparent, non-focusable panel. The constructor lays the label out below a blank spacer and
 * starts it with a localized loading message. setImage swaps that message for an icon, while
 * setText draws the text into an off-screen image and uses that image as the icon.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import se.dradedex.component.ShadowBorder;
import se.dradedex.component.buttonbar.PercentLayout;

public class JPreviewPanel extends JPanel {
    JLabel imageLabel;
    private String text;
    
    public JPreviewPanel() {
        imageLabel = new JLabel();
        
        // Errors from init are only printed, so the panel is still created, possibly only partly
        // set up.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void init() throws Exception {
        setOpaque(false);
        setFocusable(false);
        imageLabel.setFocusable(false);
        Border border = BorderFactory.createLineBorder(new Color(0x333333));
        // The shadow border is the outer one and the dark line the inner one, so the shadow falls
        // outside the outline.
        border = BorderFactory.createCompoundBorder(new ShadowBorder(), border);
        imageLabel.setBorder(border);
        imageLabel.setToolTipText("");
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        imageLabel.setText(Msg.get("edit.loadingPreviewInfo"));
        setLayout(new PercentLayout());
        JPanel imageLabelPanel = new JPanel(new BorderLayout());
        imageLabelPanel.setOpaque(false);
        // At NORTH the label keeps its preferred height at the top of its wrapper rather than
        // stretching to fill it.
        imageLabelPanel.add(imageLabel, BorderLayout.NORTH);
        add(new JLabel(), "210");
        add(imageLabelPanel);
    }
    
    public void setImage(File imageFile) {
        String fileName = imageFile.getAbsolutePath();
        ImageIcon icon = new ImageIcon(fileName);
        imageLabel.setIcon(icon);
        // Clears the loading message so that only the icon shows.
        imageLabel.setText("");
    }
    
    public void setImage(ImageIcon icon) {
        imageLabel.setIcon(icon);
        imageLabel.setText("");
    }
    
    /**
     * Draws the text into an image and shows it as the label's icon
     * @param text text to draw
     */
    public void setText(String text) {
        // createImage returns null while the panel is not displayable, and then the call changes
        // nothing.
        Image image = createImage(280, 100);
        if (image != null) {
            Graphics g = image.getGraphics();
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D bounds = fm.getStringBounds(text, g);
            // The text is centred horizontally on the 280-pixel midpoint of 140.
            // For a 100-pixel-wide string it starts at x = 90. The baseline sits a quarter line
            // height below y = 50.
            g.drawString(text, 140-(int)(bounds.getWidth()/2), 50+(fm.getHeight()/4));
            g.dispose();
            imageLabel.setIcon(new ImageIcon(image));
        }
    }
}
