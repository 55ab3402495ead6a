/*
 * Signals a license whose version does not fit and shows a modal dialog about it, with upgrade and
 * cancel buttons. The inner dialog reads the outer exception's licenseVersion for its message. The
 * upgrade action looks up a customer id, first from the signed-in account and otherwise from the
 * first stored account profile. It then opens the store purchase page in the browser, adding the
 * id when one was found.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.IOException;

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

class InvalidLicenseVersionException extends InvalidLicenseException {
	private final int licenseVersion;
	private final double currentVersion;


	public InvalidLicenseVersionException(String msg, int licenseVersion, double currentVersion) {
		super(msg);
		this.licenseVersion = licenseVersion;
		this.currentVersion = currentVersion;
	}

	@Override
	public void showDialog(JFrame parent) {
		// The dialog is modal, so setVisible blocks until it is closed.
		javax.swing.JDialog d = new JInvalidLicenseVersionDialog(parent);
		d.setLocationRelativeTo(parent);
		d.setVisible(true);
	}

	private class JInvalidLicenseVersionDialog extends JSmartDialog {
		JLabel logo = new JLabel(Icons.get("share-milenix", 64));
		private final JFrame parent;
		Action cancelAction = new AbstractAction(Msg.get("cancel")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog.
				setVisible(false);
			}
		};
		Action upgradeAction = new AbstractAction(Msg.get("ui.upgrade")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String cid = null;
					SignInManager sim = SignInManager.getInstance();
					// Signed-in credentials take priority; if there are none and no stored profile
					// exists, cid stays null and is left out of the query.
					if (sim.isSignedIn())
						cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
					else {
						AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
						if (profile != null)
							cid = AccountManager.getCid(profile);
					}
					BrowserLauncher.openURL("http://store.example/purchase?referrer=invalidLicenseVersionDialog&utm_source=client&utm_medium=upgradeAction&utm_campaign=invalidLicenseVersion" +
					    (cid != null ? "&cid=" + cid : ""));
				} catch (IOException ex) {
					// A failure to open the browser is shown in an error dialog over the parent
					// frame.
					Debug.showErrorDialog(parent, ex);
				}
			}
		};


		/**
		 * Creates new form JInvalidLicenseVersionDialog
		 */
		public JInvalidLicenseVersionDialog(JFrame parent) throws HeadlessException {
			super(parent, Msg.get("ui.invalidLicenseVersionTitle"), true);
			this.parent = parent;
			init();
		}

		private void init() {
			setResizable(false);
			// ----- logo and info message -----
			JPanel logoPanel = new JPanel();
			logoPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 0, 8));
			logoPanel.add(logo);
			add(logoPanel, BorderLayout.WEST);

			// Main panel
			ControlPanel main = new ControlPanel();
			// Wrapping the text in html makes the label render the message as HTML.
			main.add("p", new JLabel("<html>" + Msg.get("ui.invalidLicenseVersionInfo", licenseVersion) + "</html>"));
			add(main, BorderLayout.EAST);
			registerActions(upgradeAction, cancelAction);
			pack();
		}
	}
}
