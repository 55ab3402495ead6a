/*
 * Renders clickable link text. A mouse listener added in the full constructor sends clicks on an
 * enabled label to linkClicked. That method passes the URL to any action listeners as the action
 * command, or opens it in the browser when none are registered. Browser failures show an error
 * dialog.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.util.Debug;

/**
 * A label looking like a web link. A click notifies the action listeners, if there are any;
 * otherwise the URL, if set, opens in the browser.
 */
public class JLinkLabel extends JLabel {

	private static final Color LINK_COLOR = new Color(0x2a6fc9);

	private String url;

	private EventListenerList actionListeners = new EventListenerList();

	public JLinkLabel() {
		this(null, "");
	}

	public JLinkLabel(String text) {
		this(null, text);
	}

	public JLinkLabel(String url, String text) {
		this(url, text, null);
	}

	public JLinkLabel(String url, String text, String toolTip) {
		super(text);
		this.url = url;
		setToolTipText(toolTip);
		setForeground(LINK_COLOR);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks on a disabled label are dropped, so neither the listeners nor the browser
				// see them.
				if (isEnabled()) {
					linkClicked();
				}
			}
		});
	}

	public String getURL() {
		return url;
	}

	/**
	 * Null leaves the label without a link to open.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	public void addActionListener(ActionListener l) {
		actionListeners.add(ActionListener.class, l);
	}

	private void linkClicked() {
		ActionListener[] listeners = actionListeners.getListeners(ActionListener.class);
		// Registered listeners take over completely; the URL is then only passed along as the
		// command, even when it is null.
		if (listeners.length > 0) {
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, url);
			for (ActionListener l : listeners) {
				l.actionPerformed(ae);
			}
		} else if (url != null && url.length() > 0) {
			try {
				BrowserLauncher.openURL(url);
			} catch (IOException ex) {
				Debug.showErrorDialog(this, ex);
			}
		}
	}
}
