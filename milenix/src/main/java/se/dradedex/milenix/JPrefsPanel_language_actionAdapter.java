package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the selection of the language combo box to the preferences panel or window that owns
 * it.
 */
class JPrefsPanel_language_actionAdapter implements ActionListener {
    private JPrefsPanel panel;
    private JPreferencesWindow window;

    JPrefsPanel_language_actionAdapter(JPrefsPanel adaptee) {
        this.panel = adaptee;
    }

    JPrefsPanel_language_actionAdapter(JPreferencesWindow adaptee) {
        this.window = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        if (panel != null) {
            panel.language_actionPerformed(e);
        } else {
            window.language_actionPerformed(e);
        }
    }
}
