/*
 * Signs the user in to the account service. A modal, undecorated dialog collects a user name and
 * password, and the sign-in action checks them against AccountManager on a background daemon
 * thread. The "remember me" and "do not show again" choices and the credentials are copied into
 * the preferences window and saved there, and the two text fields are shared by this singleton and
 * its dialog. Once the check finishes, including when it fails with an IOException, the sign-in
 * counts as confirmed: the toolbar switches to sign-out, a matching AccountProfile is linked or
 * created, and a one-shot callback set beforehand runs. Signing out clears the stored password and
 * fires the reverse "signIn" property change.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import us.monoid.web.RobustResty;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

/**
 * Only one object is used: the constructor is protected and getInstance creates it on first call,
 * so the actions, the dialog and the background thread all see the same fields.
 */
public class SignInManager {
	public static final String SIGNIN_PROPERTY = "signIn";

	private static final String MILENIX_SUPPORTER = "mileNixSupporter";
	
	private static SignInManager theInstance;

	protected MileNixContext context;
	
	protected JSignInDialog theDialog;

	/**
	 * The dialog lays out these same two fields, so whatever is typed there is what getUserName
	 * and getPassword return to doSignIn.
	 */
	protected JTextField userName = new JSmartTextField(10);
	protected JPasswordField password = new JPasswordField(10);
	/**
	 * signedIn turns true as soon as a sign-in attempt starts and false on close, failed
	 * authentication or sign-out; confirmedSignedIn turns true only after the background check has
	 * finished, even when it ended with an IOException.
	 */
	protected boolean signedIn;
	protected boolean confirmedSignedIn;
	private PropertyChangeSupport changeSupport;
	/**
	 * One-shot callback: it is cleared after it is scheduled, and closeAction also clears it, so
	 * it runs at most once per sign-in.
	 */
	private Runnable onConfirmedSignIn;
	protected Preferences preferences = Preferences.userNodeForPackage(SignInManager.class);
	/**
	 * Stays null until a check succeeds, and is reset to null when the check fails with an
	 * IOException.
	 */
	protected AccountManager.AccountStatus status;
	
	/**
	 * Turns off "do not show again" in both the dialog and the preferences, copies "remember me"
	 * into both the remember and background-on-start options, then saves before starting the
	 * check. Without "remember me" only the stored password is cleared; the stored user name is
	 * kept.
	 */
	protected Action signInAction = new AbstractAction(Msg.get("ui.signIn"), Icons.getIcon("big.signIn")) {
		public void actionPerformed(ActionEvent e) {
			theDialog.setVisible(false);
			
			JPreferencesWindow prefs = getWindow().preferencesWindow;
			
			theDialog.doNotShowAgain.setSelected(false);
			prefs.doNotShowSigninAgain.setSelected(false);
			
			boolean rememberMe = theDialog.rememberMe.isSelected();
			prefs.rememberSignIn.setSelected(rememberMe);
			prefs.backgroundSignInOnStart.setSelected(rememberMe);
			if (rememberMe) {
				prefs.userName.setText(getUserName());
				prefs.password.setText(getPassword());
			} else {
				prefs.password.setText("");
			}
			
			prefs.savePreferences();
			
			doSignIn();
		}
	};
	
	/**
	 * Cancels the attempt and drops any pending callback. Background sign-in on start is always
	 * turned off here, and both stored credentials are cleared only when "remember me" is
	 * unchecked.
	 */
	protected Action closeAction = new AbstractAction(Msg.get("ui.noThanks")) {
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace("close signin clicked");
			
			signedIn = false;
			theDialog.setVisible(false);
			onConfirmedSignIn = null;
			
			Tracer.getInstance().trace("close signin confirmed");
				
			JPreferencesWindow prefs = getWindow().preferencesWindow;
			
			prefs.doNotShowSigninAgain.setSelected(theDialog.doNotShowAgain.isSelected());
			
			boolean rememberMe = theDialog.rememberMe.isSelected();
			prefs.rememberSignIn.setSelected(rememberMe);
			prefs.backgroundSignInOnStart.setSelected(false);
			if (!rememberMe) {
				prefs.userName.setText("");
				prefs.password.setText("");
			}
			
			prefs.savePreferences();
		}
	};
	
	/**
	 * The fields are filled from the preferences window only when a frame already exists;
	 * otherwise they start empty.
	 */
	protected SignInManager() {
		context = MileNixContext.getInstance();
		
		if (getWindow() != null) {
			JPreferencesWindow prefs = getWindow().preferencesWindow; 
			userName.setText(prefs.userName.getText());
			password.setText(prefs.password.getText());
		}
	}

	public static SignInManager getInstance() {
		if (theInstance == null) {
			theInstance = new SignInManager();
		}
		return theInstance;
	}
	
	/**
	 * The window argument is ignored; the result is the same as getInstance().
	 */
	public static SignInManager getInstance(MileNixFrame window) {
		return getInstance();
	}
	
	protected MileNixFrame getWindow() {
		return context.getFrame();
	}
	
	public String getLicenseCode() {
		return context.getLicenseManager().getLicenseCode();
	}
	
	public boolean isLicenseValid() {
		return context.getLicenseManager().isLicenseValid();
	}
	
	public boolean isOldDonor() {
		return context.getLicenseManager().isOldDonor();
	}

	public AccountManager.AccountStatus getAccountStatus() {
		return status;
	}
	
	/**
	 * Keeps the stored user name but clears the stored password and the typed one, so the next
	 * start has no background sign-in and the dialog still shows the name.
	 */
	public void doSignOut() {
		Tracer.getInstance().trace("signout");
		
		JPreferencesWindow prefs = getWindow().preferencesWindow;
		
		prefs.backgroundSignInOnStart.setSelected(false);
		prefs.password.setText("");

		password.setText("");
		
		prefs.savePreferences();

		signedIn = false;
		confirmedSignedIn = false;

		getWindow().accountStatusPanel.setVisible(false);
		
		// The old and new values differ, so PropertyChangeSupport delivers the event to any
		// registered listener.
		firePropertyChange(SIGNIN_PROPERTY, true, false);		
	}
	
	/**
	 * Returns at once; the network check, the UI updates and the callback all run on the thread
	 * created here.
	 */
	private void doSignIn() {
		Tracer.getInstance().trace("signin");
		// Set before the thread starts, so isSignedIn reports true while the check is still
		// running.
		signedIn = true;
		Thread backgroundThread = new Thread("Background authenticator") {
			@Override
			public void run() {
				
				try {
					try {
						// An AuthenticationException thrown anywhere in this block is caught by
						// the outer handler, which skips the confirmation steps that follow.
						status = AccountManager.getMilenixAccountStatus(getUserName(), getPassword());
						
						((LicenseManagerImpl)context.getLicenseManager()).checkLicenseStatus(status);
						
						// The user name from the server replaces the typed one, so later lookups
						// and labels use the server's form.
						String userName = status.get("username");
						setUserName(userName);
						
						getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
						
						Date accountExpires = status.getAccountExpires();
						// A missing expiry becomes a fixed large timestamp, so in the test below
						// only isPaid decides, unless the current time is past that timestamp.
						if (accountExpires == null) {
							accountExpires = new Date(99999999999999L);
						}
						// For example, a paid account expiring in a month stores that time under
						// "accountExpires"; an unpaid or already expired account removes the key.
						if (status.isPaid() && new Date().before(accountExpires)) {
							preferences.putLong("accountExpires", 
									accountExpires.getTime());
						} else {
							preferences.remove("accountExpires");
						}
						
						getWindow().accountStatusPanel.setStatus(status);
						getWindow().accountStatusPanel.setVisible(true);
						
						firePropertyChange(SIGNIN_PROPERTY, false, true);
					} catch (IOException ex) {
						if (Config.getConfig().isDebugMode()) {
							ex.printStackTrace(System.err);
						}
						// Stays signed in offline, but a status from an earlier sign-in is not used.
						status = null;
					}
					// Reached after a successful check or an IOException, so the toolbar switches
					// to sign-out even while offline.
					confirmedSignedIn = true;
					
					getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
					getWindow().toolBars.signInOutButton.setAction(getWindow().actions.signOutAction);
					
					// Only a status that has "accountType" leads to linking: an existing profile
					// with this user name gets its password updated if it changed, otherwise the
					// account is activated on the server and a new profile is added.
					if (status != null && status.containsKey("accountType")) {
						AccountManager mgr = AccountManager.getInstance();
						AccountProfile existing = mgr.findMileNixAccountByUserName(getUserName());
						if (existing == null) {
							existing = activateMilenixAccount(mgr);
						} else {
							if (!existing.getFtpPassword().equals(getPassword())) {
								existing.setFtpPassword(getPassword());
								try {
									mgr.saveAccounts();
								} catch (Exception ex) {
									ex.printStackTrace(System.err);
								}
							}
						}
						
						AccountProfile previouslySelected = 
								mgr.findAccountByName(MileNixContext.getInstance().getEngine().getAccountProfileName());
						
						// The engine switches to the linked profile only when no profile was
						// selected before, or the previous one reports isMyjalbum; any other user
						// choice is kept.
						if (existing != null && !existing.equals(previouslySelected) 
								&& (previouslySelected == null 
								|| previouslySelected.isMyjalbum())) {
							getWindow().getEngine().setAccountProfileName(existing.getName());
							getWindow().markAsClean();
						}
					}

					if (onConfirmedSignIn != null) {
						
						// A status without "accountType" replaces the callback with a yes/no
						// prompt; answering yes opens the upgrade page with the referrer and the
						// cid derived from the credentials. A null status, from an IOException,
						// still runs the callback.
						if (status != null && 
								!status.containsKey("accountType")) {
							
							try {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										int answer = JOptionPane.showConfirmDialog(
												getWindow(), 
												Msg.get("ui.noActiveStorage"), 
												Msg.get("ui.upload"), 
												JOptionPane.YES_NO_OPTION, 
												JOptionPane.ERROR_MESSAGE);
										if (answer == JOptionPane.YES_OPTION) {
											String upgradeURL = 
												MileNixSite.getInstance().getMyMileNixUpgradeUrl() 
												+ "/?referrer=milenixSignInDialog&cid=" 
												+ AccountManager.getCid(getUserName(), getPassword());
											try {
												BrowserLauncher.openURL(upgradeURL);
											} catch (IOException ex) {
												Debug.showErrorDialog(getWindow(), ex);
											}
										}
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace(System.err);
							}
						} else {
							SwingUtilities.invokeLater(onConfirmedSignIn);
						}
				
						onConfirmedSignIn = null;
					}
				} catch (AuthenticationException ex) {
					// Undoes the early signedIn flag. The message key is "ui." plus the exception
					// message, and the dialog is shown again so the user can retry.
					signedIn = false;
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
									theDialog, 
									Msg.get("ui." + ex.getMessage()), 
									Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
								showDialog();
							}
						});
					} catch (Exception ex2) {
						ex2.printStackTrace(System.err);
					}
				}
			}
		};
		// A daemon thread does not keep the JVM running if the application exits while a check is
		// still in progress.
		backgroundThread.setDaemon(true);
		backgroundThread.start();
	}
	
	/**
	 * Posts the credentials, the interface language and confirmed=true as a form to the activation
	 * URL and reads the "result" and "account" elements from the reply.
	 */
	private AccountProfile activateMilenixAccount(AccountManager manager) {
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("userName", this.getUserName());
			data.put("password", this.getPassword());
			data.put("language", Config.getConfig().getInterpretedLanguage());
			data.put("confirmed", "true");
			
			RobustResty r = new RobustResty();
			
			String doc = 
				r.text(MileNixSite.getTrueInstance().
					getMyMileNixActivationUrl(), RobustResty.form(data)).toString();
			if (Config.getConfig().isDebugMode()) {
				System.out.println("Response from authetication: " + doc);
			}
			String result = Elements.contentOfElement("result", doc);
			Element account = Elements.getElementByName("account", doc, false);
			
			
			// A reply without "result" throws with the full response text; a reply without
			// "account" only returns null, so no profile is linked.
			if (result == null) {
				throw new RuntimeException(
					"Script error. Please contact hosting@support.example:\n" + doc);
			}				
			if (account == null) {
				return null;
			}

			Map<String, String> attributes = account.getAttributes();
			// The profile is built with the "ftpServer" attribute, then every attribute of the
			// element is copied onto it by property name before it is added to the manager.
			AccountProfile newProfile = 
				new AccountProfile(attributes.get("ftpServer"));
			
			BeanBinder.setProperties(newProfile, attributes);
			manager.addAccount(newProfile);
				
			return newProfile;
		} catch (ElementException ex) {
			ex.printStackTrace(System.err);
		} catch (IOException ex) {
		}
		// Reached after an ElementException or IOException, so the caller gets null just as if no
		// account element had been found.
		return null;
	}

	/**
	 * With background sign-in enabled the toolbar button is left as it is, since the sign-in
	 * thread later sets it to the sign-out action; otherwise only a license check runs in the
	 * background and the sign-in button is shown.
	 */
	public void onStart() {
		JPreferencesWindow prefs = getWindow().preferencesWindow;
		if (prefs.backgroundSignInOnStart.isSelected()) {
			Tracer.getInstance().trace("bg signin");
			doSignIn();
		} else {
			((LicenseManagerImpl)context.getLicenseManager()).backgroundCheckLicenseStatus();
			getWindow().toolBars.signInOutButton.setVisible(true);
		}
	}
	
	public boolean isSignedIn() {
		return signedIn;
	}
	
	public boolean isConfirmedSignedIn() {
		return confirmedSignedIn;
	}
	
	/**
	 * Trimmed, so "  anna " and "anna" sign in as the same user.
	 */
	public String getUserName() {
		return userName.getText().trim();
	}
	
	public void setUserName(String userName) {
		this.userName.setText(userName);
	}
	
	public String getPassword() {
		return new String(password.getPassword());
	}
	
	public void setPassword(String password) {
		this.password.setText(password);
	}
	
	
	/**
	 * The frame's sign-in action is disabled while the dialog is built and enabled again
	 * afterwards; synchronized so only one dialog is ever built.
	 */
	private synchronized JSignInDialog getDialog() {
		if (theDialog == null) {
			getWindow().actions.signInAction.setEnabled(false);
			theDialog = new JSignInDialog(getWindow());
			getWindow().actions.signInAction.setEnabled(true);
		}
		return theDialog;
	}
	
	public void showDialog() {
		Tracer.getInstance().trace("signin presented");

		getDialog();
		// Without a visible frame the dialog is centered on the screen: for a 1920x1080 screen and
		// a 400x300 dialog it is placed at (760, 390).
		if (getWindow().isShowing()) {
			MileNixFrame.centerRelativeTo(theDialog, getWindow());
		} else {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			Dimension frameSize = theDialog.getSize();
			theDialog.setLocation((screenSize.width - frameSize.width) / 2,
					(screenSize.height - frameSize.height) / 2);
		}
		theDialog.setVisible(true);
	}
	
	public void setOnConfirmedSignIn(Runnable r) {
		onConfirmedSignIn = r;
	}
	
	/**
	 * The support object is created by the first listener added, and null listeners are ignored.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener
			listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}
	
	public synchronized void removePropertyChangeListener(
			PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}
	
	public synchronized void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * A no-op until some listener has been added.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, 
			Object newValue) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	public class JSignInDialog extends JDialog {
		JSmartBackgroundPanel backgroundPanel = new JSmartBackgroundPanel();
		
		JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));

		JLinkLabel signupLink = 
			new JLinkLabel(MileNixSite.getInstance().getSignupUrl(), 
					Msg.get("ui.noUserName"));

		JLabel passwordLabel = new JLabel(Msg.get("ui.password"));

		JLinkLabel forgotPasswordLink = 
			new JLinkLabel(MileNixSite.getInstance().getForgotPasswordUrl(), 
					Msg.get("ui.forgotPassword"), 
					Msg.get("ui.forgotPasswordToolTip"));
		
		/**
		 * Starts checked, but init replaces this with the stored rememberSignIn choice.
		 */
		JCheckBox rememberMe = new JCheckBox(Msg.get("ui.rememberMe"), true);

		JButton signInButton = new JButton(signInAction);

		JCheckBox doNotShowAgain = new JCheckBox(Msg.get("ui.doNotShowAgain"));

		JButton noThanksButton = new JButton(closeAction);

		JLinkLabel whySignInLink = 
			new JLinkLabel(MileNixSite.getInstance().getWhySignInUrl(),
					Msg.get("ui.whySignIn"));

		public JSignInDialog(JFrame frame) {
			super(frame, true);

			init();
		}

		/**
		 * Except on Mac OS X, this waits for the main window to be visible, polling every 200 ms,
		 * then captures the screen area under the dialog so JSmartBackgroundPanel can paint it
		 * behind the image. If the capture fails the previous capture, if any, stays in use.
		 */
		public void setVisible(boolean visible) {
			if (!"Mac OS X".equals(System.getProperty("os.name"))) {
				// Capture the screen behind the dialog to paint it as the
				// background of the undecorated window.
				try {
					Robot rbt = new Robot();
					while (!getWindow().isVisible()) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException ex) {
						}
					}
					backgroundPanel.bg = rbt.createScreenCapture(getBounds());
				} catch (AWTException ex) {
				}
			}
			super.setVisible(visible);
		}

		/**
		 * The dialog is undecorated, its background has zero alpha, and it is sized to the
		 * background image; panels with fixed preferred sizes place the fields inside that image.
		 */
		private void init() {
			getRootPane().putClientProperty(
					"apple.awt.draggableWindowBackground", "false");
			setUndecorated(true);
			
			rememberMe.setOpaque(false);
			doNotShowAgain.setOpaque(false);
			
			setBackground(new Color(255, 255, 255, 0));
			
			ImageIcon icon =
				new ImageIcon(getClass().getResource("images/signinwindow.png"));
			Dimension iconSize = 
				new Dimension(icon.getIconWidth(), icon.getIconHeight());
			setSize(iconSize);
			
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicks inside a 22x20 area whose left edge is 34 pixels from the right edge
					// and whose top is 34 pixels down run closeAction; for a 400 pixel wide dialog
					// that is x 366 to 388, y 34 to 54.
					Rectangle hitArea = 
						new Rectangle(JSignInDialog.this.getWidth() - 34, 34, 22, 20);
					if (hitArea.contains(e.getPoint())) {
						closeAction.actionPerformed(null);
					}
				}
			});
			
			JPreferencesWindow prefs = getWindow().preferencesWindow;
			
			// Both checkboxes start from the saved preferences, so the dialog reflects the choices
			// made the last time it was closed.
			rememberMe.setSelected(prefs.rememberSignIn.isSelected());
			doNotShowAgain.setSelected(prefs.doNotShowSigninAgain.isSelected());
			
			backgroundPanel.setBackground(new Color(255, 255, 255, 0));
			backgroundPanel.setBackgroundImage(icon.getImage());
			backgroundPanel.setOpaque(true);
			getContentPane().add(backgroundPanel);
			
			setLargerFont(userNameLabel);
			setLargerFont(SignInManager.this.userName);
			setLargerFont(passwordLabel);
			setLargerFont(SignInManager.this.password);
			if (Platform.isMac()) {
				setSmallerFont(signupLink);
				setSmallerFont(forgotPasswordLink);
			}
			
			JPanel c = new JTransparentPanel();
			c.setLayout(new BorderLayout());
			// The empty border keeps the content 30 pixels from the top, 36 from the bottom and 36
			// from the right edge of the image.
			c.setBorder(BorderFactory.createEmptyBorder(30, 0, 36, 36));
			backgroundPanel.add(c);
			
			JPanel topContainer = new JTransparentPanel();
			topContainer.setLayout(new BorderLayout());
			topContainer.setPreferredSize(new Dimension(200, 80));
			
			JPanel centeredLabelPanel = new JTransparentPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.CENTER;
			gridbag.setConstraints(centeredLabelPanel, constraints);			
			centeredLabelPanel.setLayout(gridbag);
			
			c.add(topContainer, BorderLayout.NORTH);
			
			JPanel fieldsContainer = new JTransparentPanel();
			fieldsContainer.setPreferredSize(new Dimension(300, 140));
			if (Platform.isMac()) {
				fieldsContainer.setLayout(new RiverLayout(5, 3));
			} else {
				fieldsContainer.setLayout(new RiverLayout(5, 4));
			}
			
			fieldsContainer.add("p right", userNameLabel);
			fieldsContainer.add(SignInManager.this.userName);
			fieldsContainer.add("br", signupLink);
			fieldsContainer.add("p", passwordLabel);
			fieldsContainer.add(SignInManager.this.password);
			fieldsContainer.add("br", forgotPasswordLink);
			
			c.add(fieldsContainer, BorderLayout.CENTER);

			JPanel emptyPanel = new JTransparentPanel();
			emptyPanel.setPreferredSize(new Dimension(0, 140));
			
			c.add(emptyPanel, BorderLayout.WEST);
			
			JPanel southContainer = new JTransparentPanel();
			southContainer.setPreferredSize(new Dimension(260, 55));
			southContainer.setLayout(new RiverLayout(1, 2));
			southContainer.add("p right", rememberMe);
			southContainer.add(new JLabel("    "));
			southContainer.add(signInButton);
			
			c.add(southContainer, BorderLayout.SOUTH);
						
			// Pressing Enter in the dialog triggers signInAction.
			getRootPane().setDefaultButton(signInButton);
			setLargerFont(signInButton);
			
			pack();
		}
	}
	
	/**
	 * Always sets 15 point, whatever the current size.
	 */
	private static void setLargerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(15f));
	}
	
	/**
	 * Two points smaller: a 13 point font becomes 11 point.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D() - 2));

	}
	
	/**
	 * Not opaque and with a zero-alpha background, so the image of the panel behind it shows
	 * through.
	 */
	class JTransparentPanel extends JPanel {
		public JTransparentPanel() {
			setOpaque(false);
			setBackground(new Color(255, 255, 255, 0));
		}
	}
	static class JSmartBackgroundPanel extends JPanel {
		Image bg;
		Image image;
			
		public void setBackgroundImage(Image im) {
			this.image = im;
		}

		/**
		 * The captured screen is drawn first and the image on top of it, centered;
		 * super.paintComponent runs last, and because init gives this panel a zero-alpha
		 * background, that step does not hide them.
		 */
		public void paintComponent(Graphics g) {
			if (bg != null) {
				g.drawImage(bg, 0, 0, null);
			}
			if (image != null) {
				int iw = image.getWidth(null);
				int ih = image.getHeight(null);
				int cw = getWidth();
				int ch = getHeight();
				// For a 400x300 panel, a 360x260 image and 5 pixel insets on each side, the image
				// is drawn at (25, 25) with size 350x250.
				int ix = (cw - iw) / 2;
				int iy = (ch - ih) / 2;
				
				Insets border = getInsets();
				iw -= border.left + border.right;
				ih -= border.top + border.bottom;
				ix += border.left;
				iy += border.top;
				
				g.drawImage(image, ix, iy, iw, ih, null);
			}

			super.paintComponent(g);
		}

		/**
		 * Each dimension is the larger of the image size and the layout's preferred size, so the
		 * image is never clipped.
		 */
		public Dimension getPreferredSize() {
			if (image == null) {
				return super.getPreferredSize();
			}
			Dimension sp = super.getPreferredSize();
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			return new Dimension(
					Math.max(width, sp.width),
					Math.max(height, sp.height));
		}
	}
}
