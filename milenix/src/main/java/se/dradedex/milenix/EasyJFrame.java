package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** A JFrame with simple methods to show message boxes and dialogs.
 */
public class EasyJFrame extends JFrame {
	/** Constant for passing to messageBox */
	public static final int OK = 1;
	/** Constant for passing to messageBox */
	public static final int CANCEL = 2;
	/** Constant for passing to messageBox as a result from using YES */
	public static final int YES = 4;
	/** Constant for passing to messageBox as a result from using NO */
	public static final int NO = 8;
	/** Constant for passing to messageBox */
	public static final int WARNING = 16;
	/** Constant for passing to messageBox */
	public static final int ERROR = 32;
	
	/** Shows a message box on top of the standard Frame. */
	public int messageBox(String msg) {
		return messageBox(this, msg, OK, null);
	}
	/** Shows a message box on top of the standard Frame. */
	public int messageBox(String msg, int type) {
		return messageBox(this, msg, type, null);
	}
	/** Shows a message box on top of the standard Frame. */
	public int messageBox(String msg, String title) {
		return messageBox(this, msg, OK, title);
	}
	/** Shows a message box on top of the standard Frame. */
	public int messageBox(String msg, int type, String title) {
		return messageBox(this, msg, type, title);
	}
	/** Shows a message box on top of a given Frame. */
	public static int messageBox(Window f, String msg) {
		return messageBox(f, msg, OK, null);
	}
	/** Shows a message box on top of a given Frame. */
	public static int messageBox(Window f, String msg, int type) {
		return messageBox(f, msg, type, null);
	}
	/** Shows a message box on top of a given Frame. */
	public static int messageBox(Window f, String msg, String title) {
		return messageBox(f, msg, OK, title);
	}
	/** Shows a message box on top of a given Frame. */
	public static int messageBox(Window f, String msg, int type, String title) {
		int iconType = JOptionPane.INFORMATION_MESSAGE;
		// If both WARNING and ERROR are set, WARNING chooses the icon.
		if ((type & WARNING) != 0) {
		    iconType = JOptionPane.WARNING_MESSAGE;
		} else if ((type & ERROR) != 0) {
			iconType = JOptionPane.ERROR_MESSAGE;
		}
		
		int option;
		// WARNING is masked out, so OK|CANCEL|WARNING still gives OK/Cancel buttons. ERROR is not
		// masked, so ERROR combined with button flags falls through to the plain message box.
		switch (type & ~WARNING) {
		case (OK | CANCEL):
			option = JOptionPane.OK_CANCEL_OPTION;
			break;
		case (YES | NO):
			option = JOptionPane.YES_NO_OPTION;
			break;
		case (YES | NO | CANCEL):
			option = JOptionPane.YES_NO_CANCEL_OPTION;
			break;
		default:
			JOptionPane.showMessageDialog(f, msg, title(f, title), iconType);
			// A plain message box always returns OK.
			return OK;
		}
		
		int ret = JOptionPane.showConfirmDialog(f, msg, title(f, title), option, iconType);
		switch (ret) {
		// JOptionPane's YES_OPTION and OK_OPTION are both 0, so the flags passed in decide whether
		// this means YES or OK.
		case JOptionPane.YES_OPTION:
			if ((type & YES) != 0) {
				return YES;
			} else {
				return OK;
			}
		case JOptionPane.NO_OPTION:
			return NO;
		// Cancel and closing the dialog both return NO. CANCEL is never returned.
		default:
			return NO;
		}
	}
	
	/** Ask for a single string. Returns null if cancel was pressed. */
	public String readString(String msg) {
		return readString(this, msg, null, null);
	}
	/** Ask for a single string. Returns null if cancel was pressed. */
	public String readString(String msg, String title) {
		return readString(this, msg, title, null);
	}
	/** Ask for a single string. Returns null if cancel was pressed. */
	public String readString(String msg, String title, String defaultString) {
		return readString(this, msg, title, defaultString);
	}
	/** Ask for a single integer. Returns -1 if cancel was pressed. */
	public int readInt(String msg) {
		return readInt(this, msg, null, null);
	}
	/** Ask for a single integer. Returns -1 if cancel was pressed */
	public int readInt(String msg, String title) {
		return readInt(this, msg, title, null);
	}
	/** Ask for a single integer. Returns -1 if cancel was pressed. */
	public int readInt(String msg, String title, String defaultString) {
		return readInt(this, msg, title, defaultString);
	}
	
	/** Ask for a single integer. Returns -1 if cancel was pressed. */
	public static int readInt(Window f, String msg, String title, String defaultString) {
		// Asks again until the input parses as an int or the dialog is cancelled. Typing -1 cannot
		// be told apart from cancelling.
		while (true) {
			try {
				String svar = EasyJFrame.readString(f, msg, title, defaultString);
				if (svar == null) {
					return -1;
				}
				return Integer.parseInt(svar);
			} catch (NumberFormatException e) {
			}
		}
	}

	
	/**
	 * Uses the explicit title if given, otherwise the Frame's or Dialog's own title, otherwise
	 * null.
	 */
	public static String title(Window f, String title) {
		if (title != null) {
			return title;
		}
		if (f instanceof Frame) {
			Frame f2 = (Frame)f;
			return f2.getTitle();
		}
		if (f instanceof Dialog) {
			Dialog f2 = (Dialog)f;
			return f2.getTitle();
		}
		return null;
	}
	
	/** Ask for a single string. Returns null if cancel was pressed. */
	public static String readString(Window f, String msg, String title, String defaultString) {
		return (String)JOptionPane.showInputDialog(f, msg, title, JOptionPane.QUESTION_MESSAGE, null, null, defaultString);
	}


}
