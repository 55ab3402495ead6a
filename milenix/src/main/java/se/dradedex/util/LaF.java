package se.dradedex.util;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import se.dradedex.ui.DarkLookAndFeel;

/**
 * Questions about the look and feel in use.
 */
public class LaF {

    private LaF() {
    }

    /**
     * True for the program's own dark look and feel and for dark variants of others, which carry
     * "Dark" or "Darcula" in their names (as FlatLaf's do).
     */
    public static boolean isDark() {
        LookAndFeel laf = UIManager.getLookAndFeel();
        return laf instanceof DarkLookAndFeel || isAnyOf("Dark", "Darcula");
    }

    /**
     * True if the name or the class name of the look and feel in use contains one of the given
     * strings, as "Aqua", "Windows" or "FlatLaf".
     */
    public static boolean isAnyOf(String... names) {
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (laf == null) {
            return false;
        }
        for (String name : names) {
            if (laf.getName().contains(name) || laf.getClass().getName().contains(name)) {
                return true;
            }
        }
        return false;
    }
}
