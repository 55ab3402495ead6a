package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.Debug;

/**
 * The license manager of the program. The license state comes only from the account server's
 * answer (see {@link AccountManager#getMilenixAccountStatus(String, String)}): a license is valid
 * when the server says so and the trial, version and support plan checks below pass. Until then
 * the program runs unlicensed.
 * <p>
 * Activating attaches the license of the signed-in account to this computer: the account's unique
 * id code (UIC) is remembered, and later starts check it again with the server in the background.
 * Detaching forgets it.
 */
public class LicenseManagerImpl implements LicenseManager {
	private static final String UIC_KEY = "uic";

	private final MileNixContext context;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final Preferences preferences = Preferences.userNodeForPackage(LicenseManagerImpl.class);

	private boolean licenseValid = false;
	private int userId = -1;
	private String userName;
	private String uic;
	private boolean oldDonor;

	public LicenseManagerImpl(MileNixContext context) {
		this.context = context;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public String getLicenseCode() {
		return uic;
	}

	/**
	 * The unique id code of the licensed account, or null.
	 */
	public String getUIC() {
		return uic;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The id of the identified user, or -1 when no user is identified.
	 */
	public int getUserId() {
		return userId;
	}

	public boolean isOldDonor() {
		return oldDonor;
	}

	/**
	 * Takes the license state from an account status answered by the server. A license that the
	 * trial, version or support plan check refuses is invalid, and its dialog is shown.
	 * 
	 * @param status The account status
	 */
	public void checkLicenseStatus(AccountManager.AccountStatus status) {
		InvalidLicenseException refusal = null;
		boolean valid = "true".equals(status.get(AccountManager.AccountStatus.validLicense));
		Date now = new Date();
		if (valid) {
			Date expires = status.getAccountExpires();
			Date supportExpires = parseDate(status.get("supportExpires"));
			int licenseVersion = parseInt(status.get("licenseVersion"), Integer.MAX_VALUE);
			double currentVersion = Double.parseDouble(AlbumBean.getDisplayVersion());
			if ("TRIAL".equals(status.get(AccountManager.AccountStatus.accountType)) && (expires == null || !now.before(expires))) {
				refusal = new TrialExpiredException("The trial has expired");
			} else if (licenseVersion < (int) currentVersion) {
				refusal = new InvalidLicenseVersionException("The license is for version " + licenseVersion, licenseVersion, currentVersion);
			} else if (supportExpires != null && !now.before(supportExpires)) {
				refusal = new ExpiredSupportPlanException(supportExpires);
			}
			valid = refusal == null;
		}
		uic = status.get(AccountManager.AccountStatus.uic);
		userName = status.get(AccountManager.AccountStatus.name, status.get(AccountManager.AccountStatus.username));
		oldDonor = status.isDonor();
		setUserId(parseInt(status.get("userId"), -1));
		setLicenseValid(valid);
		if (refusal != null && context.getFrame() != null) {
			final InvalidLicenseException ex = refusal;
			SwingUtilities.invokeLater(() -> ex.showDialog(context.getFrame()));
		}
	}

	/**
	 * Checks the license attached to this computer, if any, with the server in a background thread.
	 * A license the server no longer knows is detached; when the server cannot be reached the program
	 * stays unlicensed for this session.
	 */
	public void backgroundCheckLicenseStatus() {
		final String attached = preferences.get(UIC_KEY, null);
		if (attached == null) {
			return;
		}
		Thread t = new Thread("Background license check") {
			public void run() {
				try {
					checkLicenseStatus(AccountManager.getMilenixAccountStatus(attached));
				} catch (AuthenticationException ex) {
					detachLicense();
				} catch (Exception ex) {
					if (Config.getConfig().isDebugMode()) {
						ex.printStackTrace(System.err);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Activates the license of the signed-in account on this computer. If no user is signed in, the
	 * sign-in dialog is shown instead (signing in checks the license too). The server is asked in a
	 * background thread and the outcome is shown to the user.
	 */
	public void activateLicense() {
		final SignInManager sim = SignInManager.getInstance();
		if (!sim.isSignedIn()) {
			sim.showDialog();
			return;
		}
		Thread t = new Thread("License activation") {
			public void run() {
				String message;
				try {
					message = activateLicense(sim.getUserName(), sim.getPassword()) ? null : Msg.get("ui.noValidLicense");
				} catch (AuthenticationException ex) {
					message = Msg.get("ui." + ex.getMessage());
				} catch (IOException ex) {
					SwingUtilities.invokeLater(() -> Debug.showErrorDialog(context.getFrame(), ex));
					return;
				}
				// A license that becomes valid is confirmed by the main window
				if (message != null) {
					final String m = message;
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getFrame(), m, Msg.get("ui.activateLicense"), JOptionPane.INFORMATION_MESSAGE));
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Asks the server for the license of an account and attaches it to this computer if it is valid.
	 * 
	 * @return true if the license is valid and now attached
	 * @throws AuthenticationException if the server refuses the user name or password
	 * @throws IOException if the server cannot be reached
	 */
	boolean activateLicense(String userName, String password) throws IOException, AuthenticationException {
		checkLicenseStatus(AccountManager.getMilenixAccountStatus(userName, password));
		if (licenseValid && uic != null) {
			preferences.put(UIC_KEY, uic);
			return true;
		}
		return false;
	}

	/**
	 * Detaches the license from this computer: it is forgotten and the program runs unlicensed.
	 */
	public void detachLicense() {
		preferences.remove(UIC_KEY);
		uic = null;
		setUserId(-1);
		setLicenseValid(false);
	}

	private void setLicenseValid(boolean valid) {
		boolean old = licenseValid;
		licenseValid = valid;
		changeSupport.firePropertyChange(LICENSE_VALID_PROPERTY, old, valid);
	}

	private void setUserId(int id) {
		boolean old = userId != -1;
		userId = id;
		changeSupport.firePropertyChange(IDENTIFIED_PROPERTY, old, id != -1);
	}

	private static int parseInt(String s, int defaultValue) {
		try {
			return s != null ? Integer.parseInt(s) : defaultValue;
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	private static Date parseDate(String s) {
		try {
			return s != null ? new SimpleDateFormat("yyyy-MM-dd").parse(s) : null;
		} catch (ParseException ex) {
			return null;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener pl) {
		changeSupport.addPropertyChangeListener(pl);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener pl) {
		changeSupport.addPropertyChangeListener(property, pl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pl) {
		changeSupport.removePropertyChangeListener(pl);
	}
}
