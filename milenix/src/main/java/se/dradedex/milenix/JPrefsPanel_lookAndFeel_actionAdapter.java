package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the selection of the look and feel combo box to the preferences panel or window
 * that owns it.
 */
class JPrefsPanel_lookAndFeel_actionAdapter implements ActionListener {
    private JPrefsPanel panel;
    private JPreferencesWindow window;

    JPrefsPanel_lookAndFeel_actionAdapter(JPrefsPanel adaptee) {
        this.panel = adaptee;
    }

    JPrefsPanel_lookAndFeel_actionAdapter(JPreferencesWindow adaptee) {
        this.window = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        if (panel != null) {
            panel.lookAndFeel_actionPerformed(e);
        } else {
            window.lookAndFeel_actionPerformed(e);
        }
    }
}
