/*
 * Shows a one-time information dialog about adding files, with a checkbox to suppress it for good.
 * shouldShow is true only if the dialog was not shown in this session, the user has not opted out
 * in the package's user preferences, and the message has a translation. showDialog marks the
 * session as shown and, when the box is ticked, stores the opt-out.
 */
package se.dradedex.milenix;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.WrappableJLabel;

public class FileAddBehaviorInfo {

    private static final String FILE_ADD_BEHAVIOR_INFO_SHOWN = 
    	"fileAddBehaviorInfoShown";

	/**
	 * Kept only in memory, so it limits the dialog to once per run.
	 */
	private static boolean shownThisSession = false;

	public static boolean shouldShow() {
		Preferences prefs = Preferences.userNodeForPackage(
				FileAddBehaviorInfo.class);
		return !shownThisSession && 
			!prefs.getBoolean(FILE_ADD_BEHAVIOR_INFO_SHOWN, false) &&
	    	Msg.isTranslated("ui.fileAddBehaviorInfo");
	}

	public static void setShouldShow(boolean shouldShow) {
		shownThisSession = !shouldShow;
		Preferences prefs = Preferences.userNodeForPackage(
				FileAddBehaviorInfo.class);
		// Stored inverted: the preference records that the dialog should no longer appear.
		prefs.putBoolean(FILE_ADD_BEHAVIOR_INFO_SHOWN, !shouldShow);
	}

	public static void showDialog(JFrame parent) {
	    JCheckBox dontShowAgain = 
	    	new JCheckBox(Msg.get("ui.dontShowAgain"));
	    
	    
		WrappableJLabel message = 
			new WrappableJLabel(
		    	Msg.get("ui.fileAddBehaviorInfo",
	    		Icons.getIconResource("pointer.copy"),
	    		Icons.getIconResource("pointer.link"),
	    		Icons.getIconResource("pointer.move")));
		message.setPreferredWidth(420);
		
	    JPanel panel = new ControlPanel();
	    panel.add("hfill vfill", message);
	    panel.add("p", dontShowAgain);
	    panel.validate();
	    
	    JOptionPane.showMessageDialog(parent, 
	    	panel, 
	    	Msg.get("ui.addPhotos"),
	    	JOptionPane.INFORMATION_MESSAGE);
	    
	    shownThisSession = true;
        if (dontShowAgain.isSelected()) {
        	setShouldShow(false);
        }
	}
}
