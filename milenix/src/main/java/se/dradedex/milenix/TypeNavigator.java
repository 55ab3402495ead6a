package se.dradedex.milenix;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * This class is used to move focus between components when the
 * user starts typing. The important methods are
 * <ul>
 * <li> <code>getFocusedName</code> This method should return a String
 * representation of the currently focused component. It is used to determine if
 * another component should get the focus or not.
 * <li> <code>focusNextMatching</code> This method should move the focus to the
 * next matching component and then return.
 * </ul>
 */
public abstract class TypeNavigator implements KeyListener {
    /**
     * Maximum gap in milliseconds between keys for them to extend the same prefix instead of
     * starting a new one.
     */
    private static final int WORD_THRESHOLD = 800;

    /**
     * Default constructor.
     */
    public TypeNavigator() {
        super();
    }

    public TypeNavigator(Component comp) {
        comp.addKeyListener(this);
    }

    /**
     * The start value is a single character, so the first key after a pause always takes the reset
     * branch.
     */
    private String prefix = "X";

    private long lastPressedTime = 0;

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        long now  = System.currentTimeMillis();
        char c = Character.toLowerCase(e.getKeyChar());

        // Only react to letters and digits typed without modifiers
        if (e.getModifiersEx() != 0 || !Character.isLetterOrDigit(c))
            return;

        // A quick repeat of the same single letter, for example "a" then "a", does not build "aa".
        // It resets to "a" and moves to the next item starting with that letter.
        if ((now - lastPressedTime < WORD_THRESHOLD)
                && (prefix.length() > 1 || c != prefix.charAt(prefix.length() - 1))) {
            prefix += c;
            // Has the current component a matching name,
            // If so we should keep the current focus if possible.
            String fn = getFocusedName();
            // If the focused item still matches the longer prefix, focus stays where it is. A null
            // name leaves focus unchanged.
            if (fn != null && !fn.toLowerCase().startsWith(prefix)) {
                focusNextMatching(prefix);
            }
        } else {
            prefix = String.valueOf(c);
            focusNextMatching(prefix);
        }

        // Updated only for keys that were handled, so ignored keys do not extend the typing
        // window.
        lastPressedTime = now;
    }

    /**
     * Get the text that is represented by the currently focused component.
     *
     * @return The text (name) of the current component (if any).
     */
    public abstract String getFocusedName();

    /**
     * Move the focus to the next matching component.
     * @param prefix the prefix to match
     */
    public abstract void focusNextMatching(String prefix);

    /**
     * Check if a name is a match to the current prefix.
     * @param name the name to test
     * @return true if and only if the prefix matches the name
     */
    protected boolean isMatch(String name) {
        // The prefix is kept in lower case, so matching ignores case.
        return name.toLowerCase().startsWith(prefix);
    }

    /**
     * @param comp - The component.
     * @param comps - An array of components.
     * @return The index of comp in comps or -1 if comp does not exist in comps.
     */
    protected int indexOf(Component comp, Component[] comps) {
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == comp) {
                return i;
            }
        }
        return -1;
    }
}
