package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * This JToggleButton have no background paiting. A button
 * looks like a label with text and/or an icon (SVG).
 */
public class JBasicToggleButton extends JToggleButton {
    
    public JBasicToggleButton() {
        super();
    }

    public JBasicToggleButton(Icon icon) {
        super(icon);
    }

    public JBasicToggleButton(Icon icon, boolean selected) {
        super(icon, selected);
    }

    public JBasicToggleButton(String text) {
        super(text);
    }

    public JBasicToggleButton(String text, boolean selected) {
        super(text, selected);
    }

    public JBasicToggleButton(Action a) {
        super(a);
    }

    public JBasicToggleButton(String text, Icon icon) {
        super(text, icon);
    }

    public JBasicToggleButton(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
    }

    @Override
    public void updateUI() {
        // Installs the same shared UI instance on every button instead of the look-and-feel's own
        // UI, so there is no background painting. The UI is set again on theme changes.
        setUI(BasicToggleButtonUI2.create());
    }

    /**
     * Fills the inner area of the button with the highlight color when pressed
     *
     * @param g
     * @param b
     */
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // The area inside the insets is filled, so the pressed highlight stops short of the border
        // area.
        g.setColor(UIManager.getColor("textHighlight"));
        Insets in = b.getInsets();
        g.fillRect(in.left, in.top, b.getWidth() - in.left - in.right, b.getHeight() - in.top - in.bottom);
    }

    /**
     * Overriding to add a selected icon for SVG icons.
     * 
     * The selected icon is a clone of the default icon that doesn't adapt its colors.
     * @param defaultIcon
     */
    @Override
    public void setIcon(Icon defaultIcon) {
        super.setIcon(defaultIcon);
        if (defaultIcon instanceof SVGIcon) {
            SVGIcon icon = (SVGIcon) defaultIcon;            
            // The selected icon is an SVG clone that does not adapt its colors, presumably so it
            // stays legible on the highlight background. Non-SVG icons get no selected icon here.
            SVGIcon selectedIcon = ((SVGIcon) defaultIcon).cloneMe();
            selectedIcon.setAdaptColors(false);
            setSelectedIcon(selectedIcon);
        }
    }
    
    private static class BasicToggleButtonUI2 extends BasicToggleButtonUI { 
        /**
         * One instance is shared by every button, which works because this UI keeps no per-button
         * state.
         */
        private static BasicToggleButtonUI2 ui;

        public static BasicToggleButtonUI2 create() {
            if (ui == null) {
                ui = new BasicToggleButtonUI2();
            }
            return ui;
        }

        @Override
        protected void paintButtonPressed(Graphics g, AbstractButton b) {
            ((JBasicToggleButton) b).paintButtonPressed(g, b);
        }
        
        /**
         * Overriding to paint the text in the highlight text color when selected or armed
         */
        @Override
        protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
            Color foreground = b.getForeground();
            if (b.isSelected() || b.getModel().isArmed()) {
                // The foreground is swapped only for the duration of painting, then restored, so
                // the button's own color is kept.
                b.setForeground(UIManager.getColor("textHighlightText"));
            }
            super.paintText(g, b, textRect, text);
            b.setForeground(foreground);
        }
    }
}
