/*
 * Button that on Mac drops any icon passed to setIcon and asks for the regular size variant; on
 * other platforms it behaves as a plain JButton.
 */
package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

import se.dradedex.util.Platform;

/**
 *	Button that ignores its icon when running on Mac
 */

public class JIconButton extends JButton {

    public JIconButton() {
        setHints();
    }
    
    public JIconButton(Action a) {
        super(a);
        setHints();
    }
    
    public JIconButton(Icon icon) {
        super(icon);
        setHints();
    }
    
    public JIconButton(String text) {
        super(text);
        setHints();
    }
    
    public JIconButton(String text, Icon icon) {
        super(text, icon);
        setHints();
    }    

    private void setHints() {
        if (Platform.isMac()) {
            putClientProperty("JComponent.sizeVariant", "regular");
        }
    }
    
    public void setIcon(Icon icon) {
        if (!Platform.isMac()) {
            super.setIcon(icon);
        }
    }
    
    /**
     * On Mac, when an icon is still present together with non-empty text, its width is added to
     * the superclass width; for example 80 with a 16-pixel icon becomes 96. Otherwise the size is
     * returned unchanged.
     */
    public Dimension getPreferredSize() {
        Dimension retValue = super.getPreferredSize();
        if (Platform.isMac()) {
            Icon icon = getIcon();
            String text = getText();
            if ((icon != null) && (text != null) && (text.length()>0)) {
                retValue.width += icon.getIconWidth();
            }
        }
        
        return retValue;
    }
    
}
