package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import edu.stanford.ejalbert.BrowserLauncher;
import se.dradedex.component.JSmartDialog;

/**
 * A modal message of HTML text whose links open in the web browser. With a confirmation text, the
 * text is asked below the message and the dialog has a cancel button too.
 */
public class JHyperTextDialog extends JSmartDialog {
	private boolean okPressed = false;

	/**
	 * @param messageType a JOptionPane message type, which picks the icon
	 */
	public JHyperTextDialog(Dialog owner, String title, String html, int messageType) {
		this(owner, title, html, messageType, null);
	}

	/**
	 * @param messageType a JOptionPane message type, which picks the icon
	 * @param confirmationText the question to confirm, or null for a plain message
	 */
	public JHyperTextDialog(Dialog owner, String title, String html, int messageType, String confirmationText) {
		super(owner, true);
		setTitle(title);

		JEditorPane text = new JEditorPane("text/html", html);
		text.setEditable(false);
		text.setOpaque(false);
		text.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					BrowserLauncher.openURL(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(this, ex.getMessage());
				}
			}
		});
		JScrollPane scroller = new JScrollPane(text);
		scroller.setBorder(null);
		scroller.setPreferredSize(new Dimension(420, 220));

		JPanel content = new JPanel(new BorderLayout(12, 12));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		Icon icon = getIcon(messageType);
		if (icon != null) {
			content.add(new JLabel(icon), BorderLayout.WEST);
		}
		content.add(scroller, BorderLayout.CENTER);
		if (confirmationText != null) {
			content.add(new JLabel(confirmationText), BorderLayout.SOUTH);
		}
		getContentPane().add(content);

		Action okAction = new AbstractAction(Msg.get("ok")) {
			public void actionPerformed(ActionEvent e) {
				okPressed = true;
				setVisible(false);
			}
		};
		Action cancelAction = new AbstractAction(Msg.get("cancel")) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		registerActions(okAction, confirmationText != null ? cancelAction : null);
		pack();
		setLocationRelativeTo(owner);
	}

	private static Icon getIcon(int messageType) {
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE:
			return UIManager.getIcon("OptionPane.errorIcon");
		case JOptionPane.INFORMATION_MESSAGE:
			return UIManager.getIcon("OptionPane.informationIcon");
		case JOptionPane.WARNING_MESSAGE:
			return UIManager.getIcon("OptionPane.warningIcon");
		case JOptionPane.QUESTION_MESSAGE:
			return UIManager.getIcon("OptionPane.questionIcon");
		default:
			return null;
		}
	}

	/**
	 * @return true when the dialog was closed with OK
	 */
	public boolean isOkPressed() {
		return okPressed;
	}
}
