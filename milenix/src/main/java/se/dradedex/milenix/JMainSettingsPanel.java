/*
 * Builds the frame's main settings panel: skin and style combo boxes, a skin-settings button, a
 * link for more skins, and make and publish popup buttons. Choosing a skin runs
 * skinSelectedActionListener, which switches the engine's skin, refills the style combo from that
 * skin's styles folder, checks the required program version, starts a background check for a newer
 * skin version and, if the skin has an onload.bsh script, runs it on a daemon thread before firing
 * skin-loaded. Choosing a style applies that style's .jap hints to the skin UI and the settings
 * window. scanSkins detaches the skin listener while it refills the combo, and the volatile
 * loadingSkin flag lets other threads see whether a skin load is still running.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSiteButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.VersionNumber;

/**
 * Every listener below reaches the rest of the program through parent, which the constructor
 * assigns before init runs.
 */
public class JMainSettingsPanel extends JPanel implements JComponentHolder {
	private MileNixFrame parent;
	JLabel skinLabel = new JLabel();
	JLabel styleLabel = new JLabel();
	JComboBox skin = new JSmartComboBox();
	JComboBox style = new JSmartComboBox();
	JLinkLabel moreSkinsLink = new JLinkLabel();
	JSmartSeparator settingsSeparator = MileNixBorders.createSeparator();
	private JRadioButton makeChanges = new JRadioButton();
	private JRadioButton makeAll = new JRadioButton();
	/**
	 * The instance initializer runs after makeChanges and makeAll exist only because those fields
	 * are declared above it. "Make all" starts selected, and the action commands "true" and
	 * "false" turn the selection into a string telling whether only changes are made.
	 */
	public ButtonGroup appendImages = new ButtonGroup() {
		{
			add(makeChanges);
			add(makeAll);
			makeAll.setSelected(true);
			makeChanges.setActionCommand("true");
			makeAll.setActionCommand("false");
		}
	};
	private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel(
			new MigLayout());
	private JPopupButton makeAlbumButton;
	JButton previewButton;
	private JPopupButton publishButton;

	/**
	 * Attached in init to the skin combo's first child component, so each mouse entry triggers a
	 * full rescan of the skins directories.
	 */
	private MouseListener skinsScanner = new MouseAdapter() {
		@Override
		public void mouseEntered(MouseEvent e) {
			// Safety catch; if for some reason the combo box is empty, let's
			// scan for skins when the mouse hovers over it.
			scanSkins();
		}
	};
	/**
	 * Shared by the skin and style combos: the preview image is refreshed and shown while either
	 * popup is open and hidden when it closes.
	 */
	private PopupMenuListener skinPreviewer = new PopupMenuListener() {

		public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
			parent.setPreviewImage();
			parent.skinPreview.setVisible(true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
			parent.skinPreview.setVisible(false);
		}

		public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
		}
	};
	/**
	 * The order of steps matters: the engine gets the new skin before skin-changed listeners are
	 * told, and the style combo is refilled only after the skin directory is known.
	 */
	ActionListener skinSelectedActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Set first so isLoadingSkin reports true for the whole load; it is cleared only after
			// skin-loaded fires, which may happen on the onload thread.
			loadingSkin = true;
			String skin = getSelectedSkin();
			parent.engine.setSkin(skin);
			parent.fireSkinChanged(new MileNixEvent(this));
			checkForSkinUpdate();
			parent.setSkinUI(null);
			Object selectedStyle = style.getSelectedItem();
			// Detached during the refill so removeAllItems and fillCombo don't apply style hints
			// for half-built lists; it is reattached once a style is chosen.
			style.removeActionListener(styleSelectedActionListener);
			style.removeAllItems();
			File skinDir = parent.cfg.chainedSkinsDir.getFile(skin);
			try {
				// If the scan fails, skinLastModified keeps its previous value.
				parent.skinLastModified = IO.deepLastModified(skinDir);
			} catch (IOException ex) {
				// Never mind
			}
			MileNixUtilities.fillCombo(style, new File(skinDir, "styles"),
					new StyleFileFilter());
			// Keeps the old style when the new skin has one equal to it. For example, if
			// "Plain.css" was selected and the new skin has no such style, the index stays -1 and
			// the next line picks index 0; an empty list leaves nothing selected.
			style.setSelectedItem(selectedStyle);
			if (style.getSelectedIndex() == -1 && style.getItemCount() > 0)
				style.setSelectedIndex(0);
			style.addActionListener(styleSelectedActionListener);
			// The slides option is enabled only when slide.htt exists and has at least one byte,
			// so an empty template counts as missing.
			File slideTemplateFile = new File(skinDir, "slide.htt");
			parent.settingsWindow.slides
					.setEnabled(slideTemplateFile.exists()
							&& slideTemplateFile.length() > 0);
			parent.loadHints();
			SkinProperties sp = parent.engine.getSkinProperties();
			String req = sp.getProperty("requiredMilenixVersion");
			VersionNumber current = new VersionNumber(AlbumBean
					.getInternalVersion());
			// A skin without requiredMilenixVersion skips this check. If the running version
			// compares lower than the required one, a Yes answer opens the upgrade page and exits;
			// if opening fails, an error dialog appears and the program keeps running.
			if (req != null && current.compareTo(new VersionNumber(req)) < 0) {
				int answer = JOptionPane.showConfirmDialog(parent, Msg.get(
						"ui.upgradeRecommended", skin, req), Msg
						.get("ui.upgradeRecommendedTitle"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer == JOptionPane.YES_OPTION) {
					try {
						BrowserLauncher.openURL(MileNixSite.getTrueInstance()
								.getUpgradeUrl());
						parent.doExit();
					} catch (Exception ex) {
						Debug.showErrorDialog(parent, ex);
					}
				}
			}

			// The script path is resolved from the engine's current skin, inside the directory
			// chained skin lookup finds for it.
			final File onLoadScript = new File(parent.cfg.chainedSkinsDir
					.getFile(parent.engine.getSkin()), "onload.bsh");
			if (onLoadScript.exists()) {
				// This is a daemon thread, so a long onload script doesn't keep the JVM alive. It
				// waits for MileNix.initializedOkMonitor before running the script.
				new Thread("Skin onload thread") {
					String statusMessage;
					{
						setDaemon(true);
						statusMessage = Msg.get("ui.loadingSkinInfo", skin)
								+ "...";
					}

					@Override
					public void run() {
						// Holding MileNix.initializedOkMonitor makes the script wait on anything
						// else synchronized on that monitor. The three make actions are disabled
						// while the script runs; the finally block queues the status, spinner and
						// directory refresh on the event thread even when the script throws.
						synchronized (MileNix.initializedOkMonitor) {
							try {
								parent.engine.initInterpreter();
								parent.statusBar.pushText(statusMessage);
								parent.progressSpinner.workStarted();
								parent.actions.makeAction.setEnabled(false);
								parent.actions.makeAllAction.setEnabled(false);
								parent.actions.makeChangesAction
										.setEnabled(false);
								parent.executeScript(onLoadScript);
							} finally {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										parent.statusBar
												.popText(statusMessage);
										parent.progressSpinner.workDone();
										parent.directorySelected();
										parent.markSkinAsClean();
									}
								});
							}
						}
						// Runs on this worker thread after the monitor is released, so skin-loaded
						// listeners may be told before the queued UI restore has run.
						parent.fireSkinLoaded();
						loadingSkin = false;
					}
				}.start();
			} else {
				// Without an onload script, skin-loaded fires right away on the thread that
				// delivered the selection event.
				parent.fireSkinLoaded();
				loadingSkin = false;
			}
		}

		// Does nothing when the skin has no version property or the site has no skin info URL.
		// Otherwise it requests the info URL with the URL-encoded skin name appended, and any
		// failure is printed only in debug mode, so no notification appears.
		private void checkForSkinUpdate() {
			new Thread("Skin update checker") {
				public void run() {
					InputStream is = null;
					try {
						String iv = parent.engine.getSkinProperties()
								.getProperty("version");
						String skinInfoURL = MileNixSite.getInstance()
								.getSkinInfoUrl();
						if (iv != null && skinInfoURL != null) {
							VersionNumber installedVersion = new VersionNumber(
									iv);
							String skinName = parent.engine.getSkin();
							URL u = new URL(IO.combinePaths(skinInfoURL,
									IO.urlEncode(skinName)));
							// Log the URL in debug mode
							if (Config.getConfig().isDebugMode())
								System.out.println("Calling URL " + u);
							URLConnection conn = u.openConnection();
							// A 5000 ms connect timeout keeps an unreachable server from holding
							// this thread for long; no read timeout is set.
							conn.setConnectTimeout(5000);
							is = conn.getInputStream();
							InputSource input = new InputSource(is);
							// Parse without resolving external entities
							DocumentBuilderFactory dbf = DocumentBuilderFactory
									.newInstance();
							dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							dbf.setExpandEntityReferences(false);
							Document doc = dbf.newDocumentBuilder().parse(input);
							XPath xpath = XPathFactory.newInstance()
									.newXPath();
							// The reply must contain a reply/skin element with current-version,
							// url and last-updated children; without that element nothing is
							// shown.
							Node skin = (Node) xpath.evaluate("/reply/skin",
									doc, XPathConstants.NODE);
							if (skin != null) {
								String version = xpath.evaluate(
										"current-version", skin);
								String skinPage = xpath
										.evaluate("url", skin);
								String lu = xpath.evaluate("last-updated", skin);
								Calendar lastUpdated = new GregorianCalendar();
								// last-updated is parsed as a short Swedish-locale date and
								// reformatted as a long date in the default locale; a
								// ParseException lands in the catch below and suppresses the
								// notification.
								lastUpdated.setTime(DateFormat.getDateInstance(
										DateFormat.SHORT, new Locale("sv"))
										.parse(lu));
								String formattedLastUpdated = DateFormat
										.getDateInstance(DateFormat.LONG)
										.format(lastUpdated.getTime());
								is.close();
								if (version != null) {
									VersionNumber currentVersion = new VersionNumber(
											version);
									// Only a strictly newer version triggers a notice: current 3.1
									// against installed 3.0 compares above zero, while an equal
									// version does not.
									if (currentVersion
											.compareTo(installedVersion) > 0) {
										JHtmlBox box = new JHtmlBox(Msg.get(
												"ui.newSkinUpdate", skinName,
												currentVersion,
												formattedLastUpdated, skinPage,
												installedVersion, MileNixSite
														.getInstance()
														.getSkinDownloadUrl(
																skinName))) {
											// A click on the skin's download link installs the
											// skin directly through SkinManager; every other link
											// is handled by the default behaviour.
											@Override
											protected void linkActivated(
													HyperlinkEvent e) {
												String address = e.getURL()
														.toExternalForm();
												if (address
														.equals(MileNixSite
																.getInstance()
																.getSkinDownloadUrl(
																		skinName))) {
													SkinManager sm = new SkinManager();
													sm
															.installSkin(
																	skinName,
																	e.getURL(),
																	null);
												} else
													super.linkActivated(e);
											}
										};
										// Dismissals are remembered, and the close button's
										// tooltip says the notice won't return for this version,
										// so isDismissedBefore keeps an already dismissed notice
										// from reappearing.
										JNotification n = new JNotification(box,
												JNotification.Type.SKIN);
										n.setPriority(JNotification.Priority.HIGH);
										n.setExpiration(15);
										n.setRememberDismissed(true);
										n.setCloseButtonToolTipText(Msg
												.get("ui.dontShowAgainForThisVersion"));
										if (!n.isDismissedBefore())
											parent.showNotification(n);
									}
								}
							}
						}
					} catch (Exception ex) {
						if (Config.getConfig().isDebugMode())
							ex.printStackTrace(System.err);
					} finally {
						if (is != null)
							try {
								is.close();
							} catch (IOException ex) {
								// Never mind
							}
					}
				}
			}.start();
		}
	};
	/**
	 * Refreshes the preview, applies hints only when a style item is selected, and then fires
	 * style-changed with the frame as the event source.
	 */
	ActionListener styleSelectedActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			parent.setPreviewImage();
			Item item = (Item) style.getSelectedItem();
			if (item != null)
				styleChanged((String) item.item);
			parent.fireStyleChanged(new MileNixEvent(parent));
		}

		// The hints file is the style name plus ".jap" in the skin's styles folder; for a style
		// named "Dark" that is styles/Dark.jap. Hints apply only when the useLayoutHints
		// preference is selected: skin variables go to the skin UI if one exists, ordinary
		// variables to the settings window. A read failure is rethrown unchecked out of the
		// listener.
		private void styleChanged(String styleName) {
			File skinDir = parent.cfg.chainedSkinsDir.getFile(parent.engine
					.getSkin());
			File styleDir = new File(skinDir, "styles");
			File hintsFile = new File(styleDir, styleName + ".jap");
			if (hintsFile.exists()
					&& parent.preferencesWindow.useLayoutHints.isSelected()) {
				try {
					Properties styleHints = IO.readPropertyFile(hintsFile);
					if (parent.getSkinUI() != null)
						PropertyBinder.syncUI(MileNixUtilities
								.getSkinVariables(styleHints),
								parent.getSkinUI());
					PropertyBinder.syncUI(MileNixUtilities
							.getOrdinaryVariables(styleHints),
							parent.settingsWindow);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	};
	/**
	 * Volatile because the onload thread writes it and other threads read it through
	 * isLoadingSkin.
	 */
	private volatile boolean loadingSkin = false;

	public boolean isLoadingSkin() {
		return loadingSkin;
	}

	public JMainSettingsPanel(MileNixFrame frame) {
		parent = frame;
		init();
	}

	public void reloadSkin() {
		parent.reloadSkin();
	}

	/**
	 * Returns true as soon as any offered flavor equals the Java file list flavor; an empty array
	 * gives false and dropAction is not consulted.
	 */
	private boolean isValidDragDrop(int dropAction, DataFlavor[] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			DataFlavor dropFlavor = flavors[i];
			if (dropFlavor.equals(DataFlavor.javaFileListFlavor))
				return true;
		}
		return false;
	}

	/**
	 * scanSkins runs first, so the skin combo is filled and its selection listener attached before
	 * the renderers and drop target are installed.
	 */
	private void init() {
		scanSkins();
		// Outside macOS, the combo is flagged as a table cell editor and its popup is hidden on
		// every action event.
		if (!Platform.isMac()) {
			skin.putClientProperty("JComboBox.isTableCellEditor",
					Boolean.TRUE);
			skin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					JComboBox combo = (JComboBox) evt.getSource();
					combo.hidePopup();
				}
			});
		}
		skin.getComponent(0).addMouseListener(skinsScanner);
		skin.addPopupMenuListener(skinPreviewer);
		style.addPopupMenuListener(skinPreviewer);
		// Only file lists are accepted, and only as copies; any other drag is rejected both on
		// entry and while hovering.
		DropTarget skinDropTarget = new DropTarget() {
			public void dragEnter(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					e.acceptDrag(DnDConstants.ACTION_COPY);
				else
					e.rejectDrag();
			}

			public void dragOver(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					e.acceptDrag(DnDConstants.ACTION_COPY);
				else
					e.rejectDrag();
			}

			public void dragExit(DropTargetEvent e) {
			}

			// Only the first dropped file is considered. Its lowercased name must end in .zip or
			// .jaskin, so "Skin.ZIP" qualifies, and installation runs on a daemon thread off the
			// event thread. Other names are ignored after the drop is reported complete.
			public void drop(DropTargetDropEvent e) {
				// A dropped skin archive is installed
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.acceptDrop(DnDConstants.ACTION_COPY);
					try {
						List files = (List) e.getTransferable()
								.getTransferData(DataFlavor.javaFileListFlavor);
						e.dropComplete(true);
						File f = (File) files.get(0);
						String name = f.getName().toLowerCase();
						if (name.endsWith(".zip") || name.endsWith(".jaskin"))
							new Thread() {
								{
									setDaemon(true);
								}

								@Override
								public void run() {
									SkinManager sm = new SkinManager();
									sm.installSkin(f);
								}
							}.start();
					} catch (Exception ex) {
						e.dropComplete(false);
						Debug.showErrorDialog(JMainSettingsPanel.this, ex);
					}
				} else {
					e.rejectDrop();
				}
			}
		};
		skin.setDropTarget(skinDropTarget);
		// Captured from the skin combo before it is replaced; both custom renderers delegate to
		// it, so the style combo also draws with it.
		final ListCellRenderer defaultRenderer = skin.getRenderer();
		skin.setRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component comp = defaultRenderer
						.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
				// A row drawn as selected but without focus updates the preview to that skin and
				// its default style, so the preview follows the highlighted row.
				if (isSelected && !cellHasFocus && value != null)
					parent.setPreviewImage(value instanceof Item ? (String) ((Item) value).value : (String) value,
							getDefaultStyleForSkin(value.toString()));
				if (value != null) {
					Config cfg = Config.getConfig();
					File skinDir = cfg.chainedSkinsDir.getFile(value
							.toString());
					if (comp instanceof JLabel) {
						JLabel label = (JLabel) comp;
						// Skins whose resolved directory sits directly in
						// cfg.chainedSkinsDir.getDirectory() are shown in bold; skins found
						// elsewhere keep the normal font.
						if (skinDir.getParentFile().equals(
								cfg.chainedSkinsDir.getDirectory()))
							label.setFont(label.getFont().deriveFont(Font.BOLD));
					}
				}
				return comp;
			}
		});
		style.setRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Previews the highlighted style against the currently selected skin, then draws
				// the row with the captured renderer.
				if (isSelected && !cellHasFocus && value != null)
					parent
							.setPreviewImage(getSelectedSkin(), value
									.toString());
				return defaultRenderer.getListCellRendererComponent(list,
						value, index, isSelected, cellHasFocus);
			}
		});
		// A non-editable combo changes its selection only if an equal item is in its list, so this
		// has no effect when nothing equals "Plain.css".
		style.setSelectedItem("Plain.css");
		setupPanel();
	}

	/**
	 * Derives a font one point smaller, for example 13 to 12.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D() - 1));
	}
	
	/**
	 * Rebuilds the popup from scratch: the publish-window action, a separator, then one radio item
	 * per account in list order, all in one button group. Choosing an item stores its action
	 * command, which defaults to the item text (the account name), as the engine's profile. Any
	 * exception is shown in a dialog and may leave the menu partly built.
	 */
	private void updatePublishPopupMenu() {
		JPopupMenu menu = publishButton.getPopup();
		menu.removeAll();
		final AccountManager manager = AccountManager.getInstance();
		ButtonGroup bg = new ButtonGroup();
		try {
			menu.add(parent.actions.showPublishWindowAction);
			menu.addSeparator();

			final DefaultListModel accounts = manager.getAccounts();
			for (Enumeration<AccountProfile> e = accounts.elements(); e.hasMoreElements();) {
				final AccountProfile a = e.nextElement();
				JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a.getName());
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						MileNixContext.getInstance().getEngine().setAccountProfileName(e.getActionCommand());
					}
				});
				bg.add(menuItem);
				menu.add(menuItem);
			}
			setSelectedAccountProfile();
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Without an engine there is nothing to match. Otherwise the first radio item whose text
	 * equals the engine's profile name is selected, and the scan stops there.
	 */
	private void setSelectedAccountProfile() {
		if (MileNixContext.getInstance().getEngine() == null)
			return;
		JPopupMenu menu = publishButton.getPopup();
		String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
		for (Component comp : menu.getComponents())
			if (comp instanceof JRadioButtonMenuItem) {
				JRadioButtonMenuItem item = (JRadioButtonMenuItem)comp;
				if (item.getText().equals(selectedAccountProfile)) {
					item.setSelected(true);
					return;
				}
			}
		// If none matched, select the first menu item if it is a radio item
		if (menu.getComponent(0) instanceof JRadioButtonMenuItem)
			((JRadioButtonMenuItem)menu.getComponent(0)).setSelected(true);
	}

	private void setupPanel() {
		if (Platform.isMac()) {
			setSmallerFont(skinLabel);
			setSmallerFont(styleLabel);
			setSmallerFont(skin);
			setSmallerFont(style);
			setSmallerFont(moreSkinsLink);
			setSmallerFont(makeAll);
			setSmallerFont(makeChanges);
		}
		// The make button runs makeAction and offers makeAll and makeChanges in its popup; the
		// 32767 maximum sizes let the layout stretch both popup buttons.
		makeAlbumButton = new JPopupButton(parent.actions.makeAction);
		makeAlbumButton.add(parent.actions.makeAllAction);
		makeAlbumButton.add(parent.actions.makeChangesAction);
		makeAlbumButton.setMaximumSize(new Dimension(32767, 32767));
		previewButton = new JButton(parent.actions.viewAlbumAction);
		publishButton = new JPopupButton(parent.actions.publishAction);
		publishButton.setMaximumSize(new Dimension(32767, 32767));

		ImageIcon makeAlbumIcon = Icons.getIcon("big.frog");
		ImageIcon viewAlbumIcon = Icons.getIcon("big.preview");
		ImageIcon publishIcon = Icons.getIcon("big.publish");
		
		updatePublishPopupMenu();
		// Each change to the account list rebuilds the publish popup.
		AccountManager.getInstance().addAccountManagerListener(
				new AccountManagerListener() {
					// Notified when the account list changes
					public void accountListUpdated() {
						updatePublishPopupMenu();
					}
				});
		// Each time the context gets a new engine, a listener is attached to that engine so a
		// change of its accountProfileName reselects the matching menu item.
		MileNixContext.getInstance().addPropertyChangeListener("engine",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						MileNixContext.getInstance().getEngine().addPropertyChangeListener("accountProfileName", new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								setSelectedAccountProfile();
							}
						});
					}
				});
		
		makeAlbumButton.setIcon(makeAlbumIcon);
		previewButton.setIcon(viewAlbumIcon);
		publishButton.setIcon(publishIcon);

		// Rows from top to bottom: titled separator, skin combo with settings button, style combo,
		// more-skins link, separator, then the make and publish buttons.
		JPanel content = createRiverPanel();
		// The right inset is 3 pixels on macOS and 6 elsewhere.
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 4, Platform.isMac() ? 3 : 6));
		content.add("hfill", settingsSeparator);
		content.add(emptyArea(3));
		content.add("p", skin);
		
		JButton skinSettingsButton = new JSiteButton(parent.actions.skinSettingsAction, false);
		skinSettingsButton.setBackground(skinSettingsButton.getBackground().darker());
		skinSettingsButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 3, 4));
		if (!Platform.isMac())
			content.add("tab", Box.createHorizontalStrut(4));
		content.add(skinSettingsButton);
		
		content.add("br left", style);
		content.add("br", Box.createHorizontalStrut(4));
		content.add("center", moreSkinsLink);
		content.add(emptyArea(5));
		content.add("br left hfill", new JSmartSeparator());
		// The skin combo is fixed at 142 pixels wide, and the style combo copies its whole
		// preferred size so both line up.
		skin.setPreferredSize(new Dimension(142, skin.getPreferredSize().height));
		style.setPreferredSize(skin.getPreferredSize());
		content.add("br hfill", makeAlbumButton);
		content.add("br hfill", publishButton);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	private static JPanel createRiverPanel() {
		RiverLayout layout = new RiverLayout(0, Platform.isMac() ? 3 : 5);
		JPanel panel = new JPanel(layout);
		panel.setBorder(null);
		return panel;
	}

	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}

	/**
	 * Must run after setupPanel, since makeAlbumButton is created there.
	 */
	void setTexts() {
		skin.setToolTipText(Msg.get("ui.skinToolTip"));
		style.setToolTipText(Msg.get("ui.styleToolTip"));
		skinLabel.setLabelFor(skin);
		skinLabel.setText(Msg.get("ui.skin"));
		styleLabel.setLabelFor(style);
		styleLabel.setText(Msg.get("ui.style"));
		moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
		moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
		moreSkinsLink.setURL("http://skinsite.example/skins");
		collapsiblePanel.setTitle(Msg.get("ui.more"));
		settingsSeparator.setText(Msg.get("ui.skinAndStyle"));
		makeChanges.setText(Msg.get("ui.changes"));
		makeChanges.setToolTipText(Msg.get("ui.makeAlbumToolTip"));
		makeAll.setText(Msg.get("ui.all"));
		makeAll.setToolTipText(Msg.get("ui.rebuildAllToolTip"));
		makeAlbumButton.setText(Msg.get("ui.makeAlbum"));
	}

	/**
	 * The listener is detached while refilling so the items added along the way don't each load a
	 * skin. If the old selection can't be restored, the combo shows another skin: for example,
	 * when "A" was deleted and "B" now shows, B differs from A, so reselecting B fires the
	 * listener and loads it. The same happens on the first scan, when nothing was selected before.
	 */
	public void scanSkins() {
		skin.removeActionListener(skinSelectedActionListener);
		Object selected = skin.getSelectedItem();
		skin.removeAllItems();
		MileNixUtilities.fillCombo(skin, parent.cfg.chainedSkinsDir,
				new DirectoryFilter());
		skin.setSelectedItem(selected);
		skin.addActionListener(skinSelectedActionListener);
		Object newSelected = skin.getSelectedItem();
		if (newSelected != null && !newSelected.equals(selected))
			skin.setSelectedItem(skin.getSelectedItem()); // To get changeEvent
	}

	/**
	 * Uses the style property from the skin's hints.jap if that file exists in styles; otherwise
	 * the first file StyleFileFilter accepts, in listFiles order. Returns an empty string when
	 * there is no match, the styles folder is missing, or any IOException occurs.
	 */
	private String getDefaultStyleForSkin(String skinName) {
		try {
			Config cfg = Config.getConfig();
			File skinDir = cfg.chainedSkinsDir.getFile(skinName);
			File stylesDir = new File(skinDir, "styles");
			Properties skinProps = IO
					.readPropertyFile(new File(skinDir, "hints.jap"));
			String style = skinProps.getProperty("style");
			if (style != null && new File(stylesDir, style).exists())
				return style;
			File[] styles = stylesDir.listFiles(new StyleFileFilter());
			if (styles == null || styles.length <= 0)
				return "";
			return styles[0].getName();
		} catch (IOException ex) {
			return "";
		}
	}

	/**
	 * Skin items may be Item objects, whose value is returned, or plain strings returned as they
	 * are; null when nothing is selected.
	 */
	String getSelectedSkin() {
		Object item = skin.getSelectedItem();
		if (item instanceof Item)
			return (String) ((Item) item).value;
		return (String) item;
	}

	/**
	 * Style entries are always cast to Item; null means no style is selected.
	 */
	String getSelectedStyle() {
		Item item = (Item) style.getSelectedItem();
		if (item == null)
			return null;
		return (String) item.value;
	}

	boolean isMakeChanges() {
		return makeChanges.isSelected();
	}
}
