package se.dradedex.milenix;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

// Shows an icon in a simple window
public class IconViewer {
    /**
     * This opens a new window on every call. Closing the window only hides it.
     */
    public static void view(Icon icon) {
        JFrame f = new JFrame("Icon viewer");
        f.add(new JLabel(icon));
        f.pack();
        f.setVisible(true);
    }
}
