/*
 * Signals an expired trial licence and shows a modal dialog offering licence activation, the
 * pricing page or cancel. showDialog builds the dialog and centres it on the parent frame. Each
 * action is an Action field of the dialog, and the cancel and activate actions first hide it.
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
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.util.Debug;

public class TrialExpiredException extends InvalidLicenseException {

	public TrialExpiredException(String message) {
		super(message);
	}

	@Override
	public void showDialog(JFrame parent) {
		JDialog d = new JTrialExpiredDialog(parent);
		d.setLocationRelativeTo(parent);
		d.setVisible(true);
	}

	/**
	 * Modal dialog (the true flag passed to the super constructor) with the logo on the west side
	 * and the info text on the east.
	 */
	private static class JTrialExpiredDialog extends JSmartDialog {
		JLabel logo = new JLabel(Icons.get("share-milenix", 64));
		private final JFrame parent;

		public JTrialExpiredDialog(JFrame parent) throws HeadlessException {
			super(parent, Msg.get("ui.trialExpiredTitle"), true);
			this.parent = parent;
			// The Action fields are created by instance initializers, which run after super()
			// returns and before this line, so init can register them.
			init();
		}

		private void init() {
			setResizable(false);
			JPanel logoPanel = new JPanel();
			logoPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 0, 8));
			logoPanel.add(logo);
			add(logoPanel, BorderLayout.WEST);
			ControlPanel main = new ControlPanel();
			// Wrapping the message in html tags makes the JLabel render it as HTML.
			main.add("p", new JLabel("<html>" + Msg.get("ui.trialExpiredInfo") + "</html>"));
			add(main, BorderLayout.EAST);

			addAction(activateLicenseAction);
			registerActions(buyAction, cancelAction);

			pack();
		}

		Action cancelAction = new AbstractAction(Msg.get("cancel")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};

		Action buyAction = new AbstractAction(Msg.get("ui.pricing")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				String cid;
				try {
					// cid stays null when nobody is signed in and no account profile is found, and
					// the query string then omits the cid parameter.
					cid = null;
					SignInManager sim = SignInManager.getInstance();
					if (sim.isSignedIn())
						cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
					else {
						AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
						if (profile != null)
							cid = AccountManager.getCid(profile);
					}

					BrowserLauncher
							.openURL("http://milenix.net/purchase?referrer=licenseExpiredDialog&utm_source=client&utm_medium=buyAction&utm_campaign=licenseExpiredDialog"
									+ (cid != null ? "&cid=" + cid : ""));
				} catch (IOException ex) {
					// An IOException from this block is shown in an error dialog owned by the
					// dialog's parent frame.
					Debug.showErrorDialog(JTrialExpiredDialog.this.parent, ex);
				}
			}
		};

		Action activateLicenseAction = new AbstractAction(Msg.get("ui.activateLicense")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				// The dialog is hidden first and activation is queued with invokeLater, so it runs
				// after this event has been handled; the cast requires the context's license
				// manager to be a LicenseManagerImpl.
				SwingUtilities.invokeLater(((LicenseManagerImpl)MileNixContext.getInstance().getLicenseManager())::activateLicense);
			}
		};

	}
}
