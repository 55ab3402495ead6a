/*
 * License exception that carries the date a support plan expired; showDialog shows that date in a
 * non-resizable dialog with a logo, an extend action that opens a purchase page in the browser,
 * and a cancel action that hides the dialog.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.util.Debug;

class ExpiredSupportPlanException extends InvalidLicenseException {

    /**
     * Shown in the dialog text in the default locale's short date style.
     */
    private Date supportExpires;
    
    public ExpiredSupportPlanException(Date supportExpires) {
        super("Support and update plan doesn't cover this mileNix version");
        this.supportExpires = supportExpires;
    }

    @Override
    public void showDialog(JFrame parent) {
        // Placed relative to the parent frame before it is made visible.
        JDialog d = new JExpiredSupportPlanDialog(parent);
        d.setLocationRelativeTo(parent);
        d.setVisible(true);
    }

    private class JExpiredSupportPlanDialog extends JSmartDialog {

        JLabel logo = new JLabel(Icons.get("share-milenix", 64));
        /**
         * Kept so that an error dialog raised by the extend action has an owner.
         */
        private final JFrame parent;

        Action cancelAction = new AbstractAction(Msg.get("cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };

        Action extendAction = new AbstractAction(Msg.get("ui.extend")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The customer id comes from the signed-in user's name and password if someone
                    // is signed in, otherwise from the first account that getFirstMyjalbumAccount
                    // returns; if neither gives an id, the page opens without a cid parameter.
                    String cid = null;
                    SignInManager sim = SignInManager.getInstance();
                    if (sim.isSignedIn()) {
                        cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
                    } else {
                        AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
                        if (profile != null)
                            cid = AccountManager.getCid(profile);
                    }
                    BrowserLauncher.openURL("http://milenix.net/purchase?referrer=expiredSupportPlanDialog&utm_source=client&utm_medium=extendAction&utm_campaign=expiredSupportPlanDialog"
                            + (cid != null ? "&cid=" + cid : ""));
                } catch (IOException ex) {
                    // A failure to look up the id or open the browser is shown as an error dialog
                    // instead of being thrown out of the action.
                    Debug.showErrorDialog(parent, ex);
                }
            }
        };

        public JExpiredSupportPlanDialog(JFrame parent) throws HeadlessException {
            super(parent, Msg.get("ui.expiredSupportPlanTitle"), true);
            this.parent = parent;
            init();
        }
        
        private void init() {
            
            setResizable(false);

            JPanel logoPanel = new JPanel();
            logoPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 0, 8));
            logoPanel.add(logo);
            // The logo sits on the west side and the message panel on the east side of the
            // dialog's border layout.
            add(logoPanel, BorderLayout.WEST);

            ControlPanel main = new ControlPanel();
            
            // With SHORT style the expiry shows as a compact numeric date, whose order depends on
            // the locale.
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

            main
                .add("p", new JLabel("<html>" + Msg.get("ui.expiredSupportPlanInfo", formatter.format(supportExpires)) + "</html>"))
                ;
            add(main, BorderLayout.EAST);

            registerActions(extendAction, cancelAction);
            // Resizing is turned off, so pack sets the final size from the label text.
            pack();
        }
        
    }
}
