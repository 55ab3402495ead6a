/*
 * Asks whether shared content should be password protected and, if so, for a user name and a
 * password; the two fields are enabled only while the checkbox is ticked. OK hides the dialog and
 * leaves the entered values on the instance.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JShareSecuritySettingsDialog extends JDialog implements JComponentHolder {
    
    JCheckBox passwordProtect;
    Action passwordProtectAction;
    
    JLabel userNameLabel = new JLabel(Msg.getString("ui.userName"));
    JLabel passwordLabel = new JLabel(Msg.getString("ui.password"));
    
    /**
     * Twelve columns set the preferred width; the "tab hfill" constraint stretches both fields to
     * the width of the dialog.
     */
    JTextField userName = new JSmartTextField(12);
    JTextField password = new JSmartTextField();
    
    JButton okButton = new JButton(Msg.getString("ok"));
    
    public JShareSecuritySettingsDialog(Frame parent, boolean modal) throws HeadlessException {
        super(parent, modal);
        try {
            jbInit();
            setLocationRelativeTo(parent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception {
        setTitle(Msg.getString("share.securitySettingsTitle"));

        // Copies the checkbox state to both text fields; the event is not used, so the action can
        // be called with null.
        passwordProtectAction = new AbstractAction(Msg.getString("share.passwordProtect")) {
            public void actionPerformed(ActionEvent e) {
                userName.setEnabled(passwordProtect.isSelected());
                password.setEnabled(passwordProtect.isSelected());
            }
        };
        
        passwordProtect = new JCheckBox(passwordProtectAction);
        
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog; it is not disposed, so it can be shown again with its
                // entries intact.
                setVisible(false);
            }
        });
        getRootPane().setDefaultButton(okButton);
        
        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        
        c.add("br", passwordProtect);        
        c.add("p", userNameLabel);
        c.add("tab hfill", userName);
        c.add("br", passwordLabel);
        c.add("tab hfill", password);
        c.add("p center", okButton);

        pack();
        
        // Applies the starting state: a new checkbox is unselected, so both fields start disabled.
        passwordProtectAction.actionPerformed(null);
    }

}
