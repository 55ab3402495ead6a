/*
 * Provides a dialog for managing the directories that ShareBean publishes through its web server,
 * for starting and stopping that server, and for showing or copying the resulting public URL.
 * jbInit creates the actions, the two settings dialogs and the layout, then loads the saved shares
 * and selects the last one. Selecting a list entry copies its fields into the "current share"
 * panel and the security dialog through updateCurrentShare; updateShareAction and
 * removeShareAction write those fields back to shareBean and save. Status messages from shareBean
 * reach the parent frame's status bar through statusChanged.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.jdesktop.jdic.tray.SystemTray;
import org.mortbay.util.MultiException;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextComponentSupport;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.StatusListener;
import se.dradedex.net.Share;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

public class JShareWindow extends JSmartDialog implements StatusListener {
	
	MileNixFrame parent;
	/**
	 * Holds the share list, port, host and running state; every action reads or changes this one
	 * instance, and the shares list view is always rebuilt from its getShares() list.
	 */
	ShareBean shareBean = new ShareBean();
	
	Action closeAction;
	Action startAction, stopAction, settingsAction, shareCurrentAlbumAction, updateShareAction, removeShareAction, securitySettingsAction, copyURLAction;
	
	MileNixTrayIcon trayIcon;
	
	ImageIcon copyIcon, addShareIcon, deleteShareIcon, infoIcon, startIcon, stopIcon, settingsIcon;
	
	JLabel infoLabel = new JLabel();
	JButton shareCurrentAlbumButton;
	
	/** "Current share" panel */
	ControlPanel currentShare = new ControlPanel();
	JCheckBox active = new JCheckBox();
	JButton securitySettingsButton;
	JLabel localPathLabel = new JLabel();
	JTextField localPath = new JSmartTextField();
	JLabel uriLabel = new JLabel();
	JTextField uri = new JSmartTextField();
	JLabel urlLabel = new JLabel();
	JLinkLabel url = new JLinkLabel("");
	JButton copyURLButton;
	JButton updateShareButton, removeShareButton;
	
	/** Shares list */
	JLabel sharesLabel = new JLabel();
	JList sharesList = new JList();
	JScrollPane sharesScrollPane = new JScrollPane(sharesList);
	
	ControlPanel serverControl = new ControlPanel();
	ButtonGroup serverControlButtons = new ButtonGroup();
	JToggleButton startButton, stopButton;
	JButton settingsButton;
	
	JWebServerSettingsDialog settingsDialog;
	JShareSecuritySettingsDialog securityDialog;
	
	/**
	 * Any exception from jbInit is only printed, so a failure there leaves a partly built dialog
	 * rather than aborting construction.
	 */
	public JShareWindow(MileNixFrame parent) {
		super(parent);
		this.parent = parent;
		
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Actions are created before the buttons that wrap them, and before setTexts, which renames
	 * them. The settings dialogs are created later, which works because the actions use them only
	 * when run. Saved shares load last, once the selection listener is attached, so selecting the
	 * last entry fills the panel.
	 */
	private void jbInit() throws Exception {
		shareBean.addStatusListener(this);
		
		addShareIcon = new ImageIcon(MileNixFrame.class.getResource("images/book_blue_add.png"));
		deleteShareIcon = new ImageIcon(MileNixFrame.class.getResource("images/book_blue_delete.png"));
		copyIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/copy.png"));
		infoIcon = new ImageIcon(MileNixFrame.class.getResource("images/information.png"));
		startIcon = new ImageIcon(MileNixFrame.class.getResource("images/media_play_green.png"));
		stopIcon = new ImageIcon(MileNixFrame.class.getResource("images/media_stop_red.png"));
		settingsIcon = new ImageIcon(MileNixFrame.class.getResource("images/preferences.png"));
		
		closeAction = new AbstractAction("closeAction") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		
		// Copies this window's properties into shareBean, then starts the server. If start fails,
		// the toggle is pushed back to stop and the method returns before any port mapping or
		// access test. A null event means a programmatic call (settings change or share current
		// album), and then the tray balloon message is suppressed.
		startAction = new AbstractAction("startAction", startIcon) {
			public void actionPerformed(ActionEvent e) {
				BeanBinder.setProperties(shareBean, JShareWindow.this);
				
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					shareBean.start();
					startButton.setSelected(true);
					updateURL();
					
					// Set tray icon
					addTrayIcon(e != null);
				}
				catch(MultiException ex) {
					setCursor(Cursor.getDefaultCursor());
					stopButton.setSelected(true);
					// A bind failure in the first nested exception gets a message naming the
					// port. Any other start failure is shown in an error dialog.
					if(ex.getException(0) instanceof BindException) {
						JOptionPane.showMessageDialog(JShareWindow.this, Msg.get("share.bindErrorInfo", shareBean.getPort()), Msg.get("share.shareAlbum"), JOptionPane.ERROR_MESSAGE);
					}
					else
						Debug.showErrorDialog(parent, ex);
					return;
				}
				catch(Exception ex) {
					setCursor(Cursor.getDefaultCursor());
					stopButton.setSelected(true);
					Debug.showErrorDialog(parent, ex);
					return;
				}
				// Runs only after a successful start. If port mapping throws and the album is
				// still unreachable, the user is told which port to forward to this machine's
				// local address. If the mapping works but the access test fails, a firewall
				// warning is shown instead.
				try {
					if(shareBean.isDoPortMapping())
						shareBean.ensurePortMapping();
					
					if(!shareBean.albumAccessTest()) {
						JOptionPane.showMessageDialog(JShareWindow.this, Msg.get("share.softwareFirewallInfo"), Msg.get("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
					}
				}
				catch(Exception ex) {
					if(!shareBean.albumAccessTest()) {
						try {
							JOptionPane.showMessageDialog(JShareWindow.this, Msg.get("share.portForwardingInfo", shareBean.getPort(), InetAddress.getLocalHost().getHostAddress()), Msg.get("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
						}
						catch(IOException ex2) {}
					}
				}
				finally {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		};
		
		// The tray icon is removed only when both stop and updateURL complete without throwing.
		stopAction = new AbstractAction("stopAction", stopIcon) {
			public void actionPerformed(ActionEvent e) {
				try {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					shareBean.stop();
					updateURL();
					
					// Remove tray icon
					removeTrayIcon();
				}
				catch(Exception ex) {
					setCursor(Cursor.getDefaultCursor());
					Debug.showErrorDialog(parent, ex);
				}
				setCursor(Cursor.getDefaultCursor());
			}
		};
		
		// Loads the current bean values into the settings dialog before showing it. On OK, a
		// running server is stopped before the new properties are applied and then restarted, so
		// settings such as the port take effect. Settings are saved whether or not the server was
		// running.
		settingsAction = new AbstractAction("settingsAction", settingsIcon) {
			public void actionPerformed(ActionEvent e) {
				try {
					BeanBinder.getProperties(shareBean, settingsDialog);
					settingsDialog.setVisible(true);
					if(settingsDialog.isOkPressed()) {
						boolean running = shareBean.isRunning();
						if(running)
							stopAction.actionPerformed(null);
						BeanBinder.setProperties(shareBean, settingsDialog);
						shareBean.setLogger();
						if(running)
							startAction.actionPerformed(null);
						shareBean.saveSettings();
					}
				}
				catch(Exception ex) {
					Debug.showErrorDialog(JShareWindow.this, ex);
				}
			}
		};
		
		// Syncs the UI to the engine and derives the share from the album: the name is "/" plus
		// the last path element of the album directory, so a directory ending in "Holiday" becomes
		// "/Holiday". The local path is the engine's interpreted output directory. It then stores
		// the share and starts the server in that order, so the new share is present when the
		// server starts.
		shareCurrentAlbumAction = new AbstractAction("shareCurrentAlbumAction") {
			public void actionPerformed(ActionEvent e) {
				parent.ui2Engine();
				uri.setText("/"+new File(parent.engine.getDirectory()).getName());
				File dir = parent.engine.getInterpretedOutputDirectory();
				localPath.setText(dir.getAbsolutePath());
				active.setSelected(true);
				updateShareAction.actionPerformed(null);
				startAction.actionPerformed(null);
				JOptionPane.showMessageDialog(parent, Msg.get("share.shareCurrentAlbumInfo"), Msg.get("share.shareAlbum"), JOptionPane.INFORMATION_MESSAGE);
			}
		};
		
		copyURLAction = new AbstractAction(null, copyIcon) {
			public void actionPerformed(ActionEvent e) {
				StringSelection stringSelection = new StringSelection(url.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		};
		
		// Builds a Share from the panel fields and the security dialog and normalizes its uri.
		// Removing first and then adding replaces any entry equal to it by Share.equals, and the
		// updated share moves to the end of the list. A validation failure shows its description
		// and leaves the list untouched.
		updateShareAction = new AbstractAction("updateShareAction") {
			public void actionPerformed(ActionEvent e) {
				try {
					Share updatedShare = new Share(localPath.getText(), uri.getText(), active.isSelected());
					updatedShare.passwordProtect = securityDialog.passwordProtect.isSelected();
					updatedShare.userName = securityDialog.userName.getText();
					updatedShare.password = securityDialog.password.getText();
					validateShareUri(updatedShare); // Throws
					List shares = shareBean.getShares();
					shares.remove(updatedShare);
					shares.add(updatedShare);
					shareBean.setShares(shares);
					sharesList.setListData(shares.toArray());
					updateURL();
					shareBean.saveSettings();
				}
				catch(IOException ex) {
					Debug.showErrorDialog(parent, ex);
				}
				catch(ValidationFailedException ex) {
					System.err.println("Err: " + ex);
					JOptionPane.showMessageDialog(JShareWindow.this, ex.getLocalizedMessage(), "This is the title", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		// Removes the entry equal to a Share rebuilt from the panel fields, which mirror the
		// selected entry after updateCurrentShare. If nothing matches, the list is unchanged but
		// is still redisplayed and saved.
		removeShareAction = new AbstractAction("removeShareAction") {
			public void actionPerformed(ActionEvent e) {
				List shares = shareBean.getShares();
				Share share = new Share(localPath.getText(), uri.getText(), active.isSelected());
				shares.remove(share);
				shareBean.setShares(shares);
				sharesList.setListData(shares.toArray());
				try {
					shareBean.saveSettings();
				}
				catch(IOException ex) {
					Debug.showErrorDialog(parent, ex);
				}
			}
		};
		
		// After the dialog closes, only the password flag is copied into the selected share. The
		// user name and password reach the share only through updateShareAction.
		securitySettingsAction = new AbstractAction("securitySettingsAction", settingsIcon) {
			public void actionPerformed(ActionEvent e) {
				securityDialog.setVisible(true);
				
				// Update current share security
				Share share = getCurrentShare();
				if(share != null)
					share.passwordProtect = securityDialog.passwordProtect.isSelected();
			}
		};
		
		// When shareBean reports that the server was not reachable through loopback but was
		// reachable via a proxy, the user is asked whether to open the local-address URL instead
		// of the public one. Launch failures are ignored.
		url.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!shareBean.loopbackAccessOk && shareBean.accessViaProxyOk) {
					int answer = JOptionPane.showConfirmDialog(JShareWindow.this, Msg.get("share.loopbackAccessInfo"), Msg.get("share.shareAlbum"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if(answer == JOptionPane.YES_OPTION)
						try {
						BrowserLauncher.openURL(getFinalLocalURL(uri.getText()));
					}
					catch(Exception ex) {}
				}
				else
					try {
					BrowserLauncher.openURL(url.getURL());
				}
				catch(IOException ex) {}
			}});
		
		shareCurrentAlbumButton = new JButton(shareCurrentAlbumAction);
		shareCurrentAlbumButton.setIcon(addShareIcon);
		
		copyURLButton = new JButton(copyURLAction);
		copyURLAction.setEnabled(false);
		updateShareButton = new JButton(updateShareAction);
		removeShareButton = new JButton(removeShareAction);
		removeShareButton.setIcon(deleteShareIcon);
		securitySettingsButton = new JButton(securitySettingsAction);
		
		startButton = new JToggleButton(startAction);
		stopButton = new JToggleButton(stopAction);
		serverControlButtons.add(startButton);
		serverControlButtons.add(stopButton);
		settingsButton = new JButton(settingsAction);
		
		settingsDialog = new JWebServerSettingsDialog(parent, true);
		securityDialog = new JShareSecuritySettingsDialog(parent, true);
		
		stopButton.setSelected(true);
		
		// Single selection keeps getCurrentShare mapping exactly one index into the share list.
		sharesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sharesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateCurrentShare();
			}
		});
		// The Delete key acts on the share shown in the panel fields, which is the selected entry
		// once updateCurrentShare has run.
		sharesList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_DELETE)
					removeShareAction.actionPerformed(null);
			}
		});
		
		
		registerActions(closeAction);
		setTexts();
		
		Container content = getContentPane();
		content.setLayout(new RiverLayout());
		
		Font boldFont = sharesLabel.getFont().deriveFont(Font.BOLD);
		sharesLabel.setFont(boldFont);
		content.add("br hfill", sharesLabel);
		content.add(infoLabel);
		content.add("br", shareCurrentAlbumButton);
		content.add(removeShareButton);
		sharesScrollPane.setPreferredSize(new Dimension(370, 130));
		content.add("br vtop hfill", sharesScrollPane);
		
		serverControl.setUseExtraSpace(false);
		
		serverControl.add(startButton);
		serverControl.add(stopButton);
		serverControl.add("br", settingsButton);
		content.add("", serverControl);
		
		currentShare.add(uriLabel);
		currentShare.add("tab hfill", uri);
		currentShare.add(securitySettingsButton);
		currentShare.add(active);
		currentShare.add("br", localPathLabel);
		currentShare.add("tab hfill", localPath);
		currentShare.add("br", urlLabel);
		currentShare.add("tab", url);
		currentShare.add(copyURLButton);
		currentShare.add("hfill", new JLabel());
		currentShare.add(updateShareButton);
		content.add("br hfill", currentShare);
		
		shareBean.loadSettings();
		List shares = shareBean.getShares();
		sharesList.setListData(shares.toArray());
		int index = sharesList.getModel().getSize()-1;
		if(index >= 0)
			sharesList.setSelectedIndex(index);
	}
	
	/**
	 * Rewrites the share uri by combining it with "/" through IO.combinePaths, so the stored name
	 * is rooted. It changes the share passed in.
	 */
	private void validateShareUri(Share share) throws ValidationFailedException {
		share.uri = IO.combinePaths("/", share.uri);
	}
	
	/**
	 * Keeps at most one tray icon. Throwable is caught so that a tray that cannot be created only
	 * logs a message and sharing still proceeds.
	 */
	private void addTrayIcon(boolean showMsg) {
		if(trayIcon != null)
			return;
		try {
			SystemTray tray = SystemTray.getDefaultSystemTray();
			trayIcon = new MileNixTrayIcon(parent);
			tray.addTrayIcon(trayIcon);
			if(showMsg)
				trayIcon.displayMessage(Msg.get("trayIcon.title"), Msg.get("trayIcon.message"), 0);
		}
		catch(Throwable t) {
			System.err.println("Tray Icon trouble: " + t.toString());
		}
	}
	private void removeTrayIcon() {
		if(trayIcon != null) {
			SystemTray tray = SystemTray.getDefaultSystemTray();
			tray.removeTrayIcon(trayIcon);
			trayIcon = null;
		}
	}
	
	/**
	 * Relies on the list view holding shareBean.getShares() in the same order, which every
	 * setListData(shares.toArray()) call keeps. Returns null when nothing is selected.
	 */
	private Share getCurrentShare() {
		List shares = shareBean.getShares();
		int index = sharesList.getSelectedIndex();
		if(index >= 0)
			return (Share)shares.get(index);
		else
			return null;
	}
	
	/**
	 * Fills the panel and the security dialog from the selected share. It then runs
	 * passwordProtectAction so the dialog's controls match the restored checkbox state. Nothing
	 * happens with no selection.
	 */
	private void updateCurrentShare() {
		Share share = getCurrentShare();
		if(share != null) {
			uri.setText(share.uri);
			localPath.setText(share.localPath);
			active.setSelected(share.active);
			
			securityDialog.passwordProtect.setSelected(share.passwordProtect);
			securityDialog.userName.setText(share.userName);
			securityDialog.password.setText(share.password);
			securityDialog.passwordProtectAction.actionPerformed(null);
			
			updateURL();
		}
	}
	
	/**
	 * Sets every visible label, title and action name from Msg. The action names given in the
	 * constructors are replaced here.
	 */
	public void setTexts() {
		setTitle(Msg.get("ui.sharePanel"));
		
		infoLabel.setIcon(infoIcon);
		infoLabel.setToolTipText(Msg.get("share.infoLabel"));
		sharesLabel.setText(Msg.get("share.sharesList"));
		
		shareCurrentAlbumAction.putValue(Action.NAME, Msg.get("share.shareCurrentAlbum"));
		updateShareAction.putValue(Action.NAME, Msg.get("share.update"));
		removeShareAction.putValue(Action.NAME, Msg.get("remove"));
		securitySettingsAction.putValue(Action.NAME, Msg.get("share.securitySettings"));
		
		serverControl.setTitle(Msg.get("share.serverControlBorder"));
		closeAction.putValue(Action.NAME, Msg.get("close"));
		startAction.putValue(Action.NAME, Msg.get("share.start"));
		stopAction.putValue(Action.NAME, Msg.get("share.stop"));
		settingsAction.putValue(Action.NAME, Msg.get("share.settings"));
		
		currentShare.setTitle(Msg.get("share.currentShareBorder"));
		active.setText(Msg.get("share.active"));
		uriLabel.setText(Msg.get("share.name"));
		localPathLabel.setText(Msg.get("share.localPath"));
		urlLabel.setText(Msg.get("share.url"));
		copyURLAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("share.urlToolTip"));
	}
	
	private String getFinalURL(String uri) throws IOException ,UPNPResponseException {
		String portStr = (shareBean.getPort() == 80) ? "" : ":" + shareBean.getPort();
		return "http://" + ((shareBean.getHostName().length() > 0) ? shareBean.getHostName() : shareBean.getExternalAddress()) + portStr + uri.replaceAll(" ", "%20");
	}
	/**
	 * Same form as getFinalURL, but the host is this machine's local address, used when opening
	 * the album from this machine.
	 */
	private String getFinalLocalURL(String uri) throws IOException ,UPNPResponseException {
		String portStr = (shareBean.getPort() == 80) ? "" : ":" + shareBean.getPort();
		return "http://" + InetAddress.getLocalHost().getHostAddress() + portStr + uri.replaceAll(" ", "%20");
	}
	/**
	 * While running, shows and enables copying of the public URL for the uri in the panel. If
	 * resolving the host or address throws, the previous URL text stays. When stopped, it clears
	 * the link and disables copying.
	 */
	private void updateURL() {
		if(shareBean.isRunning()) {
			try {
				url.setText(getFinalURL(uri.getText()));
				url.setURL(getFinalURL(uri.getText()));
				copyURLAction.setEnabled(true);
			}
			catch(UPNPResponseException ex) {}
			catch(IOException ex) {}
		}
		else {
			url.setText("Web server not running");
			url.setURL((String)null);
			copyURLAction.setEnabled(false);
		}
	}
	
	// StatusListener
	public void statusChanged(String msg) {
		System.out.println(msg);
		parent.statusBar.setText(msg);
	}
	
	/**
	 * Lets the parent enable or disable sharing of the current album.
	 */
	public void setShareCurrentEnabled(boolean enabled) {
		shareCurrentAlbumAction.setEnabled(enabled);
	}
	
	/**
	 * Carries a description that getLocalizedMessage returns, and updateShareAction shows it in an
	 * error dialog.
	 */
	private static class ValidationFailedException extends Exception {
		private String description;
		ValidationFailedException(String description) {
			this.description = description;
		}
		public String getLocalizedMessage() {
			return description;
		}
	}
}
