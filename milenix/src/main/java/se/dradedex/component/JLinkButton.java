/*
 * Button that opens its URL in a browser when actioned and shows a faint rounded border only while
 * hovered. init installs LinkButtonBorder, hides it, and lets mouse events toggle its painting.
 * The action listener reads url at click time, so setUrl can change the target at any moment, and
 * a null url makes a click do nothing.
 */
package se.dradedex.component;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.border.AbstractBorder;

public class JLinkButton extends JSmartButton {

    private static class LinkButtonBorder extends AbstractBorder {
        public Insets getBorderInsets(Component c) {
            // Fixed padding of 3 pixels above and below and 6 at the sides.
            return new Insets(3, 6, 3, 6);
        }
    
        public boolean isBorderOpaque() {
            return false;
        }
    
        public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int r = 5;
            // A very faint translucent black tint (alpha 8) fills the shape, then a stronger
            // outline (alpha 90) is drawn around it.
            g.setColor(new Color(0, 0, 0, 8));
            g.fillRoundRect(x, y, width - 1, height - 1, r, r);
            g.setColor(new Color(0, 0, 0, 90));
            g.drawRoundRect(x, y, width - 1, height - 1, r, r);
        }
    
    }

    private String url;

    public JLinkButton() {
        init();
    }

    public JLinkButton(Action action) {
        super(action);
        init();
    }

    private void init() {
        setBorder(new LinkButtonBorder());
        setBorderPainted(false);
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent event) {
                setBorderPainted(true);
            }

            public void mouseExited(MouseEvent event) {
                setBorderPainted(false);
            }

            // Pressing hides the border again, so it stays off until the mouse next enters.
            public void mousePressed(MouseEvent event) {
                setBorderPainted(false);
            }
        });
        addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                if (url != null) {
                    try {
                        BrowserLauncher.openURL(url);
                    } catch (IOException e) {
                        // actionPerformed cannot throw a checked exception, so the IOException
                        // from the browser launch is rethrown unchecked.
                        throw new RuntimeException(e);										
                    }
                }
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
