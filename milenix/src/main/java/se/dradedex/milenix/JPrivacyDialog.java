package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;

/**
 * Modal dialog for the profile-page, follower and recent-album sharing options and the web
 * password. Values are copied from the engine when it opens, and back to the engine only through
 * OK.
 */
public class JPrivacyDialog extends JSmartDialog implements JComponentHolder {
    private AlbumBean engine;

    /**
     * Closes the dialog. This action is intended to be connected to the
     * "OK" button, and thus apply the new settings in the dialog. 
     */
    Action okAction = new AbstractAction(Msg.get("ok")) {
        public void actionPerformed(ActionEvent ae) {
            // Reads every bound control of the whole dialog, the password field included, so OK
            // applies more than the save-as-default button stores.
            Properties props = PropertyBinder.getProperties(JPrivacyDialog.this);
            
            /*
             * Copy the dialog settings to the engine.
             */
            BeanBinder.setProperties(engine, props);

            setVisible(false);
            dispose();
        }
    };

    /**
     * Closes the dialog, without applying any new settings. This action is
     * intended to be connected to the "Cancel" button.
     */
    Action cancelAction = new AbstractAction(Msg.get("cancel")) {
        public void actionPerformed(ActionEvent ae) {
            setVisible(false);
            dispose();
        }
    };

    /**
     * Saves the current settings as default values by storing them in the file
     * <code>MileNixFrame.defaultProjectFile</code>. This action is intended to be
     * connected to the "Save these settings as default" button.
     */
    Action saveAsDefaultAction = new AbstractAction(Msg.get("ui.saveAsDefaultMenu")) {
        {
            putValue(SHORT_DESCRIPTION, Msg.get("ui.saveAsDefaultToolTip"));
        }
        public void actionPerformed(ActionEvent ae) {
            // Only mainPanel is read here, so the web password is never written to the default
            // project file.
            Properties props = PropertyBinder.getProperties(mainPanel);

            try {
                saveAsDefault(props);
            } catch (IOException ex) {
                Debug.showErrorDialog(JPrivacyDialog.this, ex);
            }
        }
    };

    ControlPanel mainPanel = new ControlPanel(Msg.get("ui.shareOnMilenixNet")) {
        JCheckBox visibleOnProfilePage = new JCheckBox(Msg.get("ui.visibleOnProfilePage"));
        JCheckBox notifyFollowers = new JCheckBox(Msg.get("ui.notifyFollowers"));
        JCheckBox showInRecentAlbumsList = new JCheckBox(Msg.get("ui.showInRecentAlbumsList"));

        JButton saveAsDefaultButton = new JButton(saveAsDefaultAction);
        {
            // The "small" size variant is a client property honoured by the Mac look and feel.
            // Elsewhere the font is shrunk by one point instead, so the button comes out small on
            // every platform.
            saveAsDefaultButton.putClientProperty("JComponent.sizeVariant", "small");
            if (!Platform.isMac()) {
                setSmallerFont(saveAsDefaultButton);
            }

            add(visibleOnProfilePage);
            add("br", notifyFollowers);
            add("br", showInRecentAlbumsList);

            add("p right", saveAsDefaultButton);

            // The follower and recent-list boxes are enabled only while visibleOnProfilePage is
            // selected, since they depend on the album appearing on the profile page.
            ComponentUtilities.whenSelectedEnable(
                    visibleOnProfilePage,
                    notifyFollowers,
                    showInRecentAlbumsList);
        }
    };

    JLabel webPasswordLabel = new JLabel(Msg.get("ui.password"));
    JTextField webPassword = new JTextField();

    public JPrivacyDialog(Dialog owner, AlbumBean engine, AccountProfile account) throws HeadlessException {
        super(owner, Msg.get("ui.privacy"), true);
        init(engine, account);
    }

    private void init(AlbumBean engine, AccountProfile account) {
        this.engine = engine;

        webPasswordLabel.setLabelFor(webPassword);
        webPasswordLabel.setToolTipText(Msg.get("publish.leaveBlankHint"));
        webPassword.setToolTipText(Msg.get("publish.leaveBlankHint"));

        setLayout(new RiverLayout());

        add("hfill", mainPanel);
        add("p", webPasswordLabel);
        add("tab hfill", webPassword);

        // Binds the OK and Cancel actions to the dialog, so closing by key goes through the same
        // paths as the buttons.
        registerActions(okAction, cancelAction);

        try {
            /* Get the properties of AlbumBean, and copy the values to the
             * dialog.
             */
            Properties props = BeanBinder.getProperties(engine);
            // Needs to run after the components are added, so the binder finds every bound field.
            // A binding failure is rethrown unchecked, and the dialog is then never built.
            PropertyBinder.syncUI(props, this);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // The password controls stay in the layout for every account but are usable only when
        // account.isMyjalbum() is true. The tooltip is swapped so the disabled state explains
        // itself.
        if (!account.isMyjalbum()) {
            webPasswordLabel.setEnabled(false);
            webPassword.setEnabled(false);
            webPasswordLabel.setToolTipText(Msg.get("ui.passwordDisabledToolTip"));
            webPassword.setToolTipText(Msg.get("ui.passwordDisabledToolTip"));
        }
        
        setResizable(false);
        pack();
    }

    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        // Size in points as a float, e.g. 13.0 becomes 12.0.
        comp.setFont(f.deriveFont(f.getSize2D() - 1f));
    }

    /**
     * Saves the specified properties to the file
     * <code>MileNixFrame.defaultProjectFile</code>.
     * @param props The properties to store
     * @throws java.io.IOException if any I/O errors occur
     */
    private static void saveAsDefault(Properties props) throws IOException {
        FileOutputStream fos = null;
        try {
            // Starts empty when no default file exists yet, so the first save writes only the
            // given properties.
            Properties defaults = new Properties();

            // Read current project file, if present
            if (MileNixFrame.defaultProjectFile.exists()) {
                defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
            }

            // Update properties
            defaults.putAll(props);

            // Save
            fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
            // Opening the stream truncates the file. If store fails partway, the earlier defaults
            // are lost.
            defaults.store(fos, "MileNix Project");
        } finally {
            IO.close(fos);
        }
    }

}
