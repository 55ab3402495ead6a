/*
 * Toggle button that adds nothing to JToggleButton except that setIcon queries the preferred size
 * before storing the new icon.
 */
package se.dradedex.component;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

public class JIconToggleButton extends JToggleButton {

    public JIconToggleButton() {
        super();
    }

    public JIconToggleButton(Action a) {
        super(a);
    }

    public JIconToggleButton(Icon icon) {
        super(icon);
    }

    public JIconToggleButton(String text) {
        super(text);
    }

    public JIconToggleButton(String text, Icon icon) {
        super(text, icon);
    }

    public void setIcon(Icon defaultIcon) {
        getPreferredSize();
        super.setIcon(defaultIcon);
    }

}
