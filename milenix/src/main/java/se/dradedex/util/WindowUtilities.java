package se.dradedex.util;

import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.prefs.Preferences;

import net.milenix.component.RememberedName;

/**
 * Remembers window bounds between runs, and places windows. Bounds are stored in the user
 * preferences per window class, under the class's {@link RememberedName} if it has one, else
 * under the class name.
 */
public class WindowUtilities {

    private static final Preferences prefs = Preferences.userNodeForPackage(WindowUtilities.class).node("windowBounds");

    private WindowUtilities() {
    }

    /**
     * The screen the windows of this class were last on, or null (the default screen) when
     * nothing is saved or that screen is gone.
     */
    public static GraphicsConfiguration getLastScreen(Class windowClass) {
        if (windowClass == null) {
            return null;
        }
        Rectangle r = getSavedBounds(keyOf(windowClass));
        return r != null ? screenOf(r) : null;
    }

    /**
     * Gives the window its saved bounds, if any are saved and they still lie on a screen.
     *
     * @return true if bounds were restored
     */
    public static boolean loadBounds(Window window) {
        Rectangle r = getSavedBounds(window);
        if (r == null || screenOf(r) == null) {
            return false;
        }
        window.setBounds(r);
        return true;
    }

    /**
     * Saves the window's bounds. Windows that have never been given a size are skipped.
     */
    public static void saveBounds(Window window) {
        Rectangle r = window.getBounds();
        if (r.width > 0 && r.height > 0) {
            prefs.put(keyOf(window.getClass()), r.x + "," + r.y + "," + r.width + "," + r.height);
        }
    }

    /**
     * The saved bounds of the window's class, or null if none are saved.
     */
    public static Rectangle getSavedBounds(Window window) {
        return getSavedBounds(keyOf(window.getClass()));
    }

    /**
     * Places the child window margin pixels in from the top left corner of the parent.
     */
    public static void positionChildAtCorner(Window child, Window parent, int margin) {
        if (parent != null) {
            child.setLocation(parent.getX() + margin, parent.getY() + margin);
        }
    }

    /**
     * Keeps the window usable while application modal dialogs are shown.
     */
    public static void setApplicationModalExclusion(Window window) {
        if (Toolkit.getDefaultToolkit().isModalExclusionTypeSupported(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)) {
            window.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        }
    }

    private static String keyOf(Class windowClass) {
        for (Class c = windowClass; c != null; c = c.getSuperclass()) {
            RememberedName rn = (RememberedName) c.getAnnotation(RememberedName.class);
            if (rn != null) {
                return rn.value();
            }
        }
        // Preference keys are limited in length, so long class names keep their end
        String name = windowClass.getName();
        return name.length() > Preferences.MAX_KEY_LENGTH ? name.substring(name.length() - Preferences.MAX_KEY_LENGTH) : name;
    }

    private static Rectangle getSavedBounds(String key) {
        String s = prefs.get(key, null);
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        try {
            return new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * The screen that holds the centre of r, or null if none does (or there is no screen).
     */
    private static GraphicsConfiguration screenOf(Rectangle r) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            if (gc.getBounds().contains(r.getCenterX(), r.getCenterY())) {
                return gc;
            }
        }
        return null;
    }
}
