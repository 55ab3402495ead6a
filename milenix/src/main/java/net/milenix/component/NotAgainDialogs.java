package net.milenix.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import se.dradedex.milenix.Msg;
import se.dradedex.util.DigestUtil;

public class NotAgainDialogs {

	private static Preferences prefs = Preferences.userNodeForPackage(NotAgainDialogs.class);
	private static Preferences notAgainStrings = prefs.node("notAgainStrings");

	/**
	 * An implementation of showMessageDialog that have a checkbox allowing the
	 * user to click the "don't show this dialog again" checkbox. For messages
	 * that has been shown to the user before and he responded by checking the
	 * checkbox, the message will not be visually shown.
	 * 
	 * The decision to use (or reset) a message is based on a hash of the String
	 * of the message. You can make a distinction between messages with the same
	 * title and type by using a message in the form of
	 * "<b>key:message body</b>"
	 * 
	 * @return Returns true if message was displayed
	 */
	public static boolean showMessageDialog(Component parentComponent, String message, String title,
			int messageType)
			throws HeadlessException {

		// Is this dialog supressed?
		if (notAgainStrings.getBoolean(DigestUtil.md5(message), false))
			return false;

		// Suppression is keyed on the MD5 of the full message text, so any change in wording or a
		// key prefix makes the dialog show again.
		JCheckBox notAgain = new JCheckBox(Msg.get("ui.dontShowAgain"));
		// The blank label adds spacing between the message and the checkbox.
		Object[] content = new Object[] { message, new JLabel(" "), notAgain };

		JOptionPane.showMessageDialog(parentComponent, content, title, messageType, null);

		// The choice is stored in user preferences and persists across sessions; once set, this
		// method returns false for the same message without showing it.
		if (notAgain.isSelected())
			notAgainStrings.putBoolean(DigestUtil.md5(message), true);

		return true;
	}

}
