/*
 * Checks that a text component holds a valid SimpleDateFormat pattern, both as its InputVerifier
 * and on every change reported by a StateMonitor. While the pattern is invalid, a reddish tooltip
 * popup shows the parser's message; the popup is hidden again once the pattern is valid.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Point;
import java.text.SimpleDateFormat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.text.JTextComponent;

/**
 * Input verifier for date patterns
 * 
 */
public class DatePatternVerifier extends InputVerifier {

    PopupFactory pf = PopupFactory.getSharedInstance();
    Popup popup;

    public DatePatternVerifier(JTextComponent comp) {
        // As the input verifier, a false result from verify keeps focus in the component.
        comp.setInputVerifier(this);
        new StateMonitor() {

            @Override
            public void onChange() {
                verify(comp);
            }
        }.add(comp);
    }

    @Override
    public boolean verify(final JComponent input) {
        final JTextComponent comp = (JTextComponent) input;
        try {
            // The format is built only to check the pattern; an unknown unquoted pattern letter
            // makes the constructor throw IllegalArgumentException.
            new SimpleDateFormat(comp.getText());
            resetPopup();
            return true;
        } catch (IllegalArgumentException ex) {
            showToolTip(comp, ex.getMessage());
            return false;
        }
    }

    private void showToolTip(JComponent component, String tip) {
        Point p = component.getLocationOnScreen();
        // Places the tip 20 px right of and 14 px above the component's top-left corner on screen.
        showToolTip(component, tip, p.x + 20, p.y - 14);
    }

    private void showToolTip(JComponent component, String tip, int x, int y) {
        // Hides any earlier popup first, so no more than one is shown at a time.
        resetPopup();
        JToolTip tooltip = component.createToolTip();
        tooltip.setTipText(tip);
        tooltip.setBackground(new Color(255, 100, 100));
        popup = pf.getPopup(component, tooltip, x, y);
        popup.show();
    }

    private void resetPopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }
}
