/*
 * Shows the prompts that an unlicensed user sees at startup, when opening settings, and when
 * making an album that exceeds OBJECT_LIMIT objects. Each prompt offers a pricing page or license
 * activation. The startup and settings prompts can be silenced with a checkbox, stored under a key
 * per dialog in a user preferences node. A static listener clears all these keys when the license
 * becomes invalid. showOnMake throws OperationAbortedException for every choice except OK, so the
 * caller stops making the album.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.milenix.component.Dialogs;

import se.dradedex.util.Debug;

public class FreeVersionDialogs {
    /**
     * The limit of 24 is inserted into the messages shown to the user.
     */
    public static final int OBJECT_LIMIT = 24;
    private static final CurrentVersionDismisser onStartDismisser = new CurrentVersionDismisser("onStart");
    private static final CurrentVersionDismisser onSettingsDismisser = new CurrentVersionDismisser("onSettingsDismisser");
    private static final CurrentVersionDismisser onMakeAlbum = new CurrentVersionDismisser("onMakeAlbum");
    static {
        // This listener is registered once, when the class loads, on the shared MileNixContext's
        // license manager.
        MileNixContext.getInstance().getLicenseManager().addPropertyChangeListener("licenseValid", (pce) -> {
            if (Boolean.FALSE.equals(pce.getNewValue())) {
                // If license changes created invalid license, revert dismissed dialogs
                forgetAllDismissed();
            }
        });
    }

    public static void forgetAllDismissed() {
        onStartDismisser.forget();
        onSettingsDismisser.forget();
        onMakeAlbum.forget();
    }

	MileNixContext context;
	String activateLicenseOption = Msg.get("ui.activateLicense");
	String pricingOption = Msg.get("ui.pricing");
	String cancelOption = Msg.get("cancel");
    String laterOption = Msg.get("ui.later");
    String okOption = Msg.get("ok");
	/**
	 * User-scoped preferences persist between runs, so a silenced prompt stays silent after a
	 * restart.
	 */
	final static Preferences prefs = Preferences.userNodeForPackage(FreeVersionDialogs.class);
	final static Preferences dontShowDialogsNode = prefs.node("dontShowDialogs");
	
	public FreeVersionDialogs(MileNixContext context) {
		this.context = context;
	}
	
	/**
	 * Show add-on dialog that presents the advantages of using a license, in particular the increased limits
	 */
	public void showOnStart() {
		if (onStartDismisser.isDismissed())
			return;
		JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgainForThisVersion"));
		Object result = Dialogs.showOptionDialog(context.getFrame(),
				new Object[] { new JLabel("<html>" + Msg.get("ui.aboutFreeInfo", AlbumBean.getDisplayVersion()) + "<br>" + Msg.get("ui.licenseBenefits", OBJECT_LIMIT) + "</html>"), new JLabel(" "), dontShowAgain },
				Msg.get("ui.aboutFreeTitle"), JOptionPane.YES_NO_CANCEL_OPTION, new Object[] { okOption, pricingOption, activateLicenseOption },okOption);
		// The checkbox is honoured whichever button was chosen.
		if (dontShowAgain.isSelected())
		    onStartDismisser.dismiss();
		// The result is compared by reference with the option strings passed in. OK, or any other
		// result, takes no further action.
		if (result == pricingOption)
			pricingAction();
		else if (result == activateLicenseOption)
			activatLicenceAction();
	}
	
	/**
	 * Show add-on dialog when user opens settings, to inform that they are only for licensed use
	 */
	public void showOnSettings() {
		if (onSettingsDismisser.isDismissed())
			return;
		JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgainForThisVersion"));
		Object result = Dialogs.showOptionDialog(context.getFrame(),
				new Object[] { new JLabel("<html>" + Msg.get("ui.onlyForLicensedUseInfo") + "<br>" + Msg.get("ui.licenseBenefits", OBJECT_LIMIT) + "</html>"), new JLabel(" "), dontShowAgain },
				Msg.get("ui.onlyForLicensedUse"), JOptionPane.YES_NO_CANCEL_OPTION, new Object[] { okOption, pricingOption, activateLicenseOption }, okOption);
		if (dontShowAgain.isSelected())
		    onSettingsDismisser.dismiss();
		if (result == pricingOption)
			pricingAction();
		else if (result == activateLicenseOption)
			activatLicenceAction();
	}
	
	/**
     * Show dialog when user trying too make album with more than OBJECT_LIMIT images
     */
	public void showOnMake() {
	    Object result = Dialogs.showOptionDialog(context.getFrame(),
	            new JLabel("<html>" + Msg.get("ui.sizeLimitExceededInfo", OBJECT_LIMIT) + "<br>" + Msg.get("ui.licenseBenefits", OBJECT_LIMIT)+ "</html>"),
	            Msg.get("ui.sizeLimitExceeded"),
	            JOptionPane.WARNING_MESSAGE,
	            new Object[] { okOption, cancelOption, pricingOption, activateLicenseOption },
	            okOption);
	    // Pricing and activation still abort the make after acting. Only OK lets it continue, and
	    // anything else falls through to the final throw.
	    if (result == pricingOption) {
	        pricingAction();
	        throw new OperationAbortedException();
	    } else if (result == activateLicenseOption) {
	        activatLicenceAction();
	        throw new OperationAbortedException();
	    } else if (result == okOption)
	        return;
	    throw new OperationAbortedException();
	}

	private void pricingAction() {
		try {
			String cid = null;
			// Try to get cid if user has myjalbum account
			SignInManager sim = SignInManager.getInstance();
			if (sim.isSignedIn()) {
				// The cid comes from the signed-in account if there is one, otherwise from the
				// first stored account profile. When neither gives one, cid stays null.
				cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
			} else {
				AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
				if (profile != null)
					cid = AccountManager.getCid(profile);
			}
			// Opens the purchase page in the browser, adding the cid parameter only when a cid was
			// found. A failure is shown in an error dialog.
			BrowserLauncher.openURL("http://shop.example/purchase?referrer=freeVersionDialog&utm_source=client&utm_medium=upgradeAction&utm_campaign=freeVersionDialog" +
					(cid != null ? "&cid=" + cid : "")
			);
		} catch (IOException ex) {
			Debug.showErrorDialog(context.getFrame(), ex);
		}
	}
	
	private void activatLicenceAction() {
		// The cast means activation only works when the context's license manager is a
		// LicenseManagerImpl.
		LicenseManagerImpl mgr = (LicenseManagerImpl)context.getLicenseManager();
		mgr.activateLicense();
	}

	private static class CurrentVersionDismisser {
        private String key;

        public CurrentVersionDismisser(String key) {
            this.key = key;
        }
	    
	    public boolean isDismissed() {
	        // The prompt counts as dismissed only when the stored value equals the exact string
	        // that dismiss writes. A missing key or any other value shows the prompt again.
	        return "39.9".equals(dontShowDialogsNode.get(key, null));
	    }
	    
	    public void forget() {
	        dontShowDialogsNode.remove(key);
	    }
	    
	    public void dismiss() {
	        dontShowDialogsNode.put(key, "39.9");
	    }
	}
}
