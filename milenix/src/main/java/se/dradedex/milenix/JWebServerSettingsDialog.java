/*
 * A settings dialog for a web server: port, host name, auto-start, port mapping, and a logging
 * mode with its date format and log file name. Its fields are not private, so other classes can
 * fill and read them. Showing the dialog clears okPressed and brings the logging fields' enabled
 * state into line with the selected mode. Only OK sets okPressed, and both buttons just hide the
 * dialog.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JWebServerSettingsDialog extends JDialog implements JComponentHolder
{
	JLabel portLabel = new JLabel(Msg.getString("share.port"));
	JTextField port = new JSmartTextField(5);
	JLabel hostNameLabel = new JLabel(Msg.getString("share.hostName"));
	JTextField hostName = new JSmartTextField(15);
	JCheckBox autoStart = new JCheckBox(Msg.getString("share.autoStart"));
	JCheckBox doPortMapping = new JCheckBox(Msg.getString("share.doPortMapping"));

	ControlPanel logging = new ControlPanel(Msg.getString("share.loggingBorder"));
	ButtonGroup logType = new ButtonGroup();
	JRadioButton noLogging = new JRadioButton(Msg.getString("share.noLogging"));
	JRadioButton consoleLogging = new JRadioButton(Msg.getString("share.consoleLogging"));
	JRadioButton fileLogging = new JRadioButton(Msg.getString("share.fileLogging"));
	ActionListener logTypeListener;
	
	JLabel logDateFormatLabel = new JLabel(Msg.getString("share.logDateFormat"));
	JTextField logDateFormat = new JSmartTextField();
	JLabel logFileNameLabel = new JLabel(Msg.getString("share.logFileName"));
	JTextField logFileName = new JSmartTextField();

	JButton okButton = new JButton(Msg.getString("ok"));
	JButton cancelButton = new JButton(Msg.getString("cancel"));

	private boolean okPressed;
	
	public JWebServerSettingsDialog(Frame owner, boolean modal) throws HeadlessException
	{
		super(owner, modal);
		try
		{
			jbInit();
			setLocationRelativeTo(owner);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isOkPressed()
	{
		return okPressed;
	}

	private void jbInit() throws Exception
	{
		setTitle(Msg.getString("share.settingsTitle"));

		// These commands let the selected mode be read back from the group's selection model as
		// "no", "console" or "file".
		noLogging.setActionCommand("no");
		consoleLogging.setActionCommand("console");
		fileLogging.setActionCommand("file");
		logType.add(noLogging);
		logType.add(consoleLogging);
		logType.add(fileLogging);
		// The date format is enabled for console or file logging, and the file name only for file
		// logging. The event is never read, which lets setVisible call this with null.
		logTypeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				logDateFormat.setEnabled(! noLogging.isSelected());
				logDateFormatLabel.setEnabled(! noLogging.isSelected());
				logFileName.setEnabled(fileLogging.isSelected());
				logFileNameLabel.setEnabled(fileLogging.isSelected());
			}
		};
		noLogging.addActionListener(logTypeListener);
		consoleLogging.addActionListener(logTypeListener);
		fileLogging.addActionListener(logTypeListener);
		
		hostNameLabel.setToolTipText(Msg.getString("share.hostNameToolTip"));
		hostName.setToolTipText(Msg.getString("share.hostNameToolTip"));
		
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel only hides the dialog, so okPressed stays false unless this button was
				// used.
				okPressed = true;
				setVisible(false);
			}
		});
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		
		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		c.add("br hfill", portLabel);
		c.add("tab", port);
		c.add("br hfill", hostNameLabel);
		c.add("tab", hostName);
		c.add("br hfill", autoStart);
		c.add("br hfill", doPortMapping);
		
		logging.add("hfill", noLogging);
		logging.add("br hfill", consoleLogging);
		logging.add("br hfill", fileLogging);
		logging.add("p", logDateFormatLabel);
		logging.add("tab hfill", logDateFormat);
		logging.add("br", logFileNameLabel);
		logging.add("tab hfill", logFileName);
		c.add("p hfill", logging);

		c.add("p center", okButton);
		c.add(cancelButton);
		pack();
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Selecting a radio button in code fires no action event, so this syncs enabled state
			// with whatever mode was set before showing. If none is selected, the date format is
			// enabled and the file name is disabled.
			logTypeListener.actionPerformed(null);
			// Cleared on each show, so an OK from an earlier showing does not carry over.
			okPressed = false;
		}
		super.setVisible(visible);
	}

}
