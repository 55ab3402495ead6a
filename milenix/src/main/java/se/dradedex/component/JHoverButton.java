/*
 * Button whose border is shown only while the mouse is over it. Every constructor lets the
 * superclass set up text, icon or action first and then calls init to hide the border and unfilled
 * content area.
 */
package se.dradedex.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Class to represent a button that displays its border on hover
 * 
 *
 */
public class JHoverButton extends JButton {
    
    public JHoverButton(String text, Icon icon) {
        super(text, icon);
        init();
    }
    
    public JHoverButton(Action a) {
        super(a);
        init();
    }
    
    public JHoverButton(String text) {
        super(text);
        init();
    }
    
    public JHoverButton(Icon icon) {
        super(icon);
        init();
    }
    
    public JHoverButton() {
        init();
    }    
    
    protected void init() {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        // Border painting follows the pointer: switched on when the mouse enters and off when it
        // leaves, so at rest only the label is visible.
        addMouseListener(new MouseAdapter() {
            
            public void mouseEntered(MouseEvent e) {
                setBorderPainted(true);
            }
            
            public void mouseExited(MouseEvent e) {
                setBorderPainted(false);
            }
            
        });
        
    }
}
