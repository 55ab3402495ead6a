/*
 * Shows the publish wizard's advanced FTP account settings: a port field and checkboxes for
 * passive mode, forced UTF-8 and showing the server root directory. Escape and the default OK
 * button both just hide the dialog; it neither reads nor stores the fields' values itself.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JAdvancedAccountSettingsDialog extends JDialog implements JComponentHolder {
    JLabel ftpPortLabel = new JLabel();
    JTextField ftpPort = new JSmartTextField(4);
    JCheckBox passiveMode = new JCheckBox();
    JCheckBox showServerRootDirectory = new JCheckBox();
    JCheckBox ftpForceUTF8 = new JCheckBox();
    JButton okButton = new JButton(Msg.get("ok"));
    Action closeAction = new AbstractAction("close") {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    /**
     * jbInit runs before setLocationRelativeTo, so the dialog is already packed and is placed
     * relative to the wizard at its final size. An exception while building is printed and
     * construction still completes.
     */
    public JAdvancedAccountSettingsDialog(JPublishWizard parent, boolean modal) throws HeadlessException {
        super(parent, modal);
        try {
            jbInit();
            setLocationRelativeTo(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        setTitle(Msg.get("ui.advancedPanel"));

        // Escape is bound on the layered pane with WHEN_IN_FOCUSED_WINDOW, so it closes the dialog
        // whichever child has focus.
        JComponent pane = getLayeredPane();
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

        ftpPortLabel.setText(Msg.get("ui.portToolTip"));
        showServerRootDirectory.setText(Msg.get("ui.showServerRootDirectory"));
        passiveMode.setText(Msg.get("ui.passiveMode"));
        passiveMode.setToolTipText(Msg.get("ui.passiveModeToolTip"));
        ftpForceUTF8.setText(Msg.get("ui.ftpForceUTF8"));
        ftpForceUTF8.setToolTipText(Msg.get("ui.ftpForceUTF8ToolTip"));
        okButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        // As the root pane's default button, OK also fires on Enter when the focused component
        // does not consume it.
        getRootPane().setDefaultButton(okButton);
        
        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        c.add("br", ftpPortLabel);
        c.add("tab", ftpPort);
        c.add("br", passiveMode);
        c.add("br", ftpForceUTF8);
        c.add("br", showServerRootDirectory);
        c.add("p center", okButton);
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }
}
