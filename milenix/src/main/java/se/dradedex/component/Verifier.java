/*
 * Colors a text component's foreground to show whether its text passed a check. Any document edit
 * or focus gain resets the color to the plain text color for its enabled state. Losing focus
 * passes the current text to the callback set with onVerify, which can then call setVerified with
 * the outcome.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNixColor;

/**
 * Provides verification for components with String text, like JTextField
 * and JFormattedTextField.
 */
public class Verifier  {
    
    private JTextComponent comp;
    
    /** Function used for verifying */
    Consumer<String> verifier;
    
    public Verifier(JTextComponent comp) {
        this.comp = comp;
        init();
    }
    
    public void onVerify(Consumer<String> verifier) {
        this.verifier = verifier;
    }
    
    /** Verify current component text in a separate thread. */
    public void verify() {
        if (verifier != null) {
            // Each call starts a new thread, so the callback runs off the Swing event thread. With
            // no callback set, nothing happens.
            new Thread(() -> verifier.accept(comp.getText())).start();
        }
    }
    
    public void setUnverified() {
        // Enabled components get the normal text color and disabled ones the inactive color.
        comp.setForeground(comp.isEnabled() ? MileNixColor.textText : MileNixColor.textInactiveText);
    }
    
    public void setVerified(boolean ok) {
        // Passing true gives a darkened green and false a light red.
        comp.setForeground(ok ? Color.green.darker() : new Color(255, 50, 50));
    }
    
    private void init() {
        comp.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                setUnverified();
            }

            public void removeUpdate(DocumentEvent e) {
                setUnverified();
            }

            public void changedUpdate(DocumentEvent e) {
                setUnverified();
            }
        });

        comp.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                Verifier.this.setUnverified();
            }    

            @Override
            public void focusLost(FocusEvent e) {
                Verifier.this.verify();
            }
        });        
    }
    
}
