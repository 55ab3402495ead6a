/*
 * Modal dialog shown when a file with the given name already exists, asking whether to replace it,
 * skip it, stop, or (when offered) keep both. Each button records itself in buttonPressed and
 * hides the dialog, so the caller's setVisible(true) returns. The caller then reads buttonPressed
 * and the applyToAll box. Enter chooses Don't replace, and closing by any other means leaves Stop
 * recorded. The layout is built once in init, which the constructors call after storing the file
 * and the keep-both choice.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;

public class JCopyWarningDialog extends JDialog implements ActionListener
{
	JLabel upperLabel =  new JLabel();
	JLabel icon = new JLabel(Icons.getIcon("large.documents-warning"));
	WrappableJLabel message;
	public JCheckBox applyToAll = new JCheckBox (Msg.get("ui.applyToAll"));
	public JButton dontReplaceButton = new JButton(Msg.get("ui.dontReplace"));
	JButton stopButton = new JButton(Msg.get("ui.stop"));
	public JButton replaceButton = new JButton(Msg.get("ui.replace"));
	public JButton keepBothButton = new JButton(Msg.get("ui.keepBoth"));
	private boolean offerKeepBoth;

	File file;

	// Default return value is stop, if user closes dialog with
	// escape key..
	public JButton buttonPressed = stopButton;

	public JCopyWarningDialog(JFrame owner, String title, File file)
	{
		this(owner, title, file, false);
	}

	/**
	 * With offerKeepBoth, a "keep both" button is offered beside the other three.
	 */
	public JCopyWarningDialog(JFrame owner, String title, File file, boolean offerKeepBoth)
	{
		super(owner, title, true); // modal
		this.file = file;
		this.offerKeepBoth = offerKeepBoth;
		init();
	}

	private void init()
	{
		setResizable(false);
		message = new WrappableJLabel(Msg.get("ui.fileAlreadyExistsWarning", file.getName()));
		// A fixed preferred width of 340 makes long file names wrap instead of widening the
		// dialog.
		message.setPreferredWidth(340);

		if (Platform.isMac())
		{
    		// On Mac the message, the check box and all four buttons lose one point of font size,
    		// including Keep both even when it is not added.
    		setSmallerFont(message);
    		setSmallerFont(applyToAll);
    		setSmallerFont(keepBothButton);
    		setSmallerFont(dontReplaceButton);
    		setSmallerFont(stopButton);
    		setSmallerFont(replaceButton);
    	}
    	
 		dontReplaceButton.addActionListener(this);
		stopButton.addActionListener(this);
		replaceButton.addActionListener(this);
		keepBothButton.addActionListener(this);
		// With Don't replace as the default button, Enter picks the choice that changes no files.
		getRootPane().setDefaultButton(dontReplaceButton);

		JPanel outer = new JPanel(new BorderLayout(8, 0));
		outer.setBorder(BorderFactory.createEmptyBorder(12,12,6,2));
		setContentPane(outer);
		outer.add(icon, BorderLayout.WEST);
		JPanel messagePanel = new JPanel(new BorderLayout());
		messagePanel.setBorder(BorderFactory.createEmptyBorder(0,12,12,0));
		messagePanel.add(message, BorderLayout.CENTER);
		outer.add(messagePanel, BorderLayout.CENTER);
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
		outer.add(buttonBar, BorderLayout.SOUTH);

		buttonBar.add(applyToAll);
		buttonBar.add(Box.createHorizontalGlue());
		buttonBar.add(dontReplaceButton);
		buttonBar.add(stopButton);
		buttonBar.add(replaceButton);
		if (offerKeepBoth)
		{
			buttonBar.add(keepBothButton);
		}
		// The dialog stays at least 420 pixels wide after pack; a height of 1 leaves the height to
		// the content.
		setMinimumSize(new Dimension(420,1));
		pack();
		// Centering comes after pack because it needs the final size.
		setLocationRelativeTo(getOwner());
	}

	private void setSmallerFont(JComponent comp)
	{
		Font f = comp.getFont();
		// Each call takes one point off the current size, for example 13 to 12.
		comp.setFont(f.deriveFont(f.getSize2D()-1));
	}

	public void actionPerformed(ActionEvent e)
	{
		// Only the buttons register this listener, so the cast holds. Hiding ends the modal
		// wait in the caller.
		buttonPressed = (JButton)e.getSource();
		setVisible(false);
	}
}
