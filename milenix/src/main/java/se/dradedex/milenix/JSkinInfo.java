/*
 * Shows a dialog about the skin currently loaded in the engine, with buttons to open its settings,
 * update it, delete it or reset its defaults. Each update() call reads the engine's skin and its
 * properties, rebuilds the general panel, shows spinners where the latest version and feature list
 * will go, and starts a RemoteInformationWorker. The worker fetches an XML description of the skin
 * off the event thread and builds the feature labels there. Its done() fills in the latest
 * version, the support and homepage links and the features, or shows placeholders when the reply
 * is missing or fails. update() runs during construction, whenever the dialog is shown, and when
 * the frame fires "skinLoaded" while the dialog is visible.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import us.monoid.web.Resty;
import us.monoid.web.XMLResource;
import net.miginfocom.swing.MigLayout;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPackingCollapsiblePanel;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.RiverLayout;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.AliasAction;
import se.dradedex.util.IO;
import se.dradedex.util.VersionNumber;

/**
 * Dialog showing information about the current skin.
 */
public class JSkinInfo extends JDialog {

	MileNixContext context;
	SkinProperties props;
	JLinkLabel moreSkinsLink = new JLinkLabel();
	JCollapsiblePanel generalPanel = new JPackingCollapsiblePanel(Msg.get("skinInfo.general"), new RiverLayout());
	JCollapsiblePanel featurePanel = new JPackingCollapsiblePanel(Msg.get("skinInfo.features"), new MigLayout("insets 8, wrap 2", "[]20[]"));
	JPanel buttonPanel = new JPanel(new RiverLayout());
	JProgressSpinner versionSpinner = new JProgressSpinner(16, true);
	JProgressSpinner featureSpinner = new JProgressSpinner(32, true);
	/**
	 * Worker started by the most recent update(); onClose cancels it, and each update() replaces
	 * it with a new one.
	 */
	RemoteInformationWorker remoteInfoWorker;
	Action updateSkin = new AbstractAction(Msg.get("edit.update")) {

		{
			putValue(AbstractAction.SMALL_ICON, Icons.small("download"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The title property names the skin for the download URL; a malformed URL is only
			// logged and the user sees nothing.
			String skinName = props.getProperty("title");
			SkinManager sm = new SkinManager();
			try {
				URL url = new URL(MileNixSite.getInstance().getSkinDownloadUrl(skinName));
				sm.installSkin(skinName, url, null);
			} catch (MalformedURLException ex) {
				Logger.getLogger(JSkinInfo.class.getName()).log(Level.SEVERE, null, ex);
			}

		}
	};
	Action deleteSkin = new AbstractAction(Msg.get("edit.delete")) {

		{
			putValue(AbstractAction.SMALL_ICON, Icons.small("delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			MileNixFrame window = context.getFrame();
			// The frame's ui2Engine runs before the engine is asked for the skin name that is
			// deleted.
			context.getFrame().ui2Engine();
			String name = context.getEngine().getSkin();
			int answer = JOptionPane.showConfirmDialog(window, Msg.get("skinInfo.deleteQuestion", name), Msg.get("skinInfo.deleteLabel"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// OK_OPTION has the same value as YES_OPTION, so only Yes continues; No or closing the
			// prompt returns with nothing changed.
			if (answer != JOptionPane.OK_OPTION) {
				return;
			}
			ChainedDirectory chainedSkinsDir = Config.getConfig().chainedSkinsDir;
			File skinDir = chainedSkinsDir.getFile(name);
			// The skin is unloaded and the engine's skin cleared before its directory is recycled.
			context.getEngine().unloadCurrentSkin();
			context.getEngine().setSkin("");
			IO.recycle(skinDir);
			// The chained directory is asked again after recycling; if it now resolves the name to
			// a different directory that exists, another copy remains in the chain and the engine
			// switches to it.
			File remainingSkinDir = chainedSkinsDir.getFile(name);
			if (remainingSkinDir.exists() && !remainingSkinDir.equals(skinDir)) {
				/*
				 * The skin is not completely deleted. Tell the user, and set
				 * skin to what is remaining.
				 */
				JOptionPane.showMessageDialog(window, Msg.get("skinInfo.deleteInfo", name), Msg.get("skinInfo.deleteLabel"), JOptionPane.INFORMATION_MESSAGE);
				context.getEngine().setSkin(name);
			}
			// Rescans the skin list, then rebuilds this dialog so it shows the new state.
			window.mainSettingsPanel.scanSkins();
			update();
		}
	};
	Action resetDefaults = new AbstractAction(Msg.get("ui.resetDefaults")) {

		{
			putValue(AbstractAction.SMALL_ICON, Icons.small("reset"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The status message appears only when delete() returns true; if the defaults file is
			// absent or cannot be removed, nothing is reported.
			if (context.getFrame().getSkinDefaultsFile().delete()) {
				context.getFrame().statusBar.setText(Msg.get("ui.skinDefaultsResetInfo"));
			}
		}
	};
	/**
	 * Bound to Escape in init(); cancels any running worker before hiding the dialog.
	 */
	Action closeAction = new AbstractAction("close") {

		@Override
		public void actionPerformed(ActionEvent e) {
			onClose();
			setVisible(false);
		}
	};
	/**
	 * These labels are recreated on every update(), while latestVersion is created once in the
	 * constructor and reused by the worker.
	 */
	JLabel name;
	JLabel author;
	JLabel currentVersion;
	JLabel latestVersion;
	JLinkLabel downloadURL;
	JLinkLabel supportURL;
	JLinkLabel homepageURL;
	JLinkLabel location;
	JButton deleteButton = new JButton(deleteSkin);
	JButton updateButton = new JButton(updateSkin);
	JButton resetButton = new JButton(resetDefaults);
	JButton settingsButton;

	public JSkinInfo(MileNixContext context) {
		super(context.getFrame(), Msg.get("skinInfo.title"));
		try {
			this.context = context;
			latestVersion = new JLabel();
			// Hidden until the worker reports a version or "???"; versionSpinner stands in its
			// place meanwhile.
			latestVersion.setVisible(false);
			setLayout(new RiverLayout());
			init();
		} catch (Exception ex) {
			// Any exception during construction is only logged, leaving the dialog as far as it
			// was built.
			Logger.getLogger(JSkinInfo.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	private void onClose() {
		if (remoteInfoWorker != null) {
			remoteInfoWorker.cancel(true);
		}
	}

	private void init() {
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
		moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
		moreSkinsLink.setURL(MileNixSite.getInstance().getSkinsUrl());
		// The first update(), and so the first remote request, happens before the buttons are laid
		// out and before the listeners below exist.
		update();
		settingsButton = new JButton(
				new AliasAction(
						context.getFrame().actions.skinSettingsAction,
						Msg.get("ui.settings")));
		// Shown only when checkVersion finds a newer remote version.
		updateButton.setVisible(false);
		add("br hfill", generalPanel);
		add("br hfill", featurePanel);
		add("br hfill", buttonPanel);
		buttonPanel.add("br", settingsButton);
		buttonPanel.add("tab", updateButton);
		buttonPanel.add("tab", deleteButton);
		buttonPanel.add("tab", resetButton);
		buttonPanel.add("br right", moreSkinsLink);
		generalPanel.setExpanded(true);
		featurePanel.setExpanded(true);
		pack();
		// Uses isVisible() so that a hidden dialog does not start remote requests; componentShown
		// covers the refresh when it reopens.
		context.getFrame().addPropertyChangeListener("skinLoaded", evt -> {
			// Update when skin loaded while info dialog is open
			if (isVisible()) {
				update();
			}
		});
		// Update also when dialog opens
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {
				update();
			}
		});
		deleteButton.setFocusable(false);
		settingsButton.setFocusable(false);
		updateButton.setFocusable(false);
		setResizable(false);
	}

	public void update() {
		String skinName = context.getEngine().getSkin();
		ChainedDirectory chainedSkinsDir = Config.getConfig().chainedSkinsDir;
		File skinDir = chainedSkinsDir.getFile(skinName);
		File programDir = MiniConfig.getMiniConfig().progDir;
		// A skin inside the program directory cannot be deleted; one anywhere else in the chained
		// skins directory can.
		if (IO.isSubdirectoryOf(skinDir, programDir)) {
			// The skin is in a subdirectory to the program directory. Do not allow
			// the skin to be deleted.
			deleteSkin.setEnabled(false);
		} else {
			deleteSkin.setEnabled(true);
		}
		props = context.getEngine().getSkinProperties();
		name = new JLabel(props.getProperty("title"));
		author = new JLabel(props.getProperty("author"));
		currentVersion = new JLabel(props.getProperty("version"));
		try {
			// Decodes the URL for display, so for example "%20" becomes a space; the decoded
			// string is both the text and the link target. UTF-8 is supported on every Java
			// platform, so the catch is not expected to run.
			String dlURL = URLDecoder.decode(MileNixSite.getInstance().getSkinUrl(skinName), "UTF-8");
			downloadURL = new JLinkLabel(dlURL);
			downloadURL.setURL(dlURL);
		} catch (UnsupportedEncodingException ex) {
			// Should not occur
			throw new RuntimeException(ex);
		}

		supportURL = new JLinkLabel(props.getProperty("supportForum"));
		supportURL.setURL(props.getProperty("supportForum"));
		homepageURL = new JLinkLabel(props.getProperty("homePage"));
		homepageURL.setURL(props.getProperty("homePage"));
		// The displayed text is the skin directory's absolute path, and clicking opens that
		// directory locally, not the given URL.
		location = new JLinkLabel("http://www.dummy.com", skinDir.getAbsolutePath());
		location.addActionListener(e -> {
			try {
				BrowserLauncher.openLocal(skinDir);
			} catch (IOException ex) {

				Logger.getLogger(JSkinInfo.class.getName()).log(Level.SEVERE, null, ex);
			}
		});
		// Both content panels are cleared first so repeated calls do not stack duplicate rows.
		generalPanel.getContentPanel().removeAll();
		featurePanel.getContentPanel().removeAll();
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.name") + ":"));
		generalPanel.add("tab", name);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.author") + ":"));
		generalPanel.add("tab", author);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.currentVersion") + ":"));
		generalPanel.add("tab", currentVersion);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.latestVersion") + ":"));
		generalPanel.add("tab", versionSpinner);
		generalPanel.add("tab", latestVersion);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.downloadURL") + ":"));
		generalPanel.add("tab", downloadURL);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.supportURL") + ":"));
		generalPanel.add("tab", supportURL);
		generalPanel.add("br", new JLabel(Msg.get("skinInfo.homepageURL") + ":"));
		generalPanel.add("tab", homepageURL);
		generalPanel.add("br", new JLabel(Msg.get("info.location") + ":"));
		generalPanel.add("tab", location);
		// Hidden again until the new worker has compared versions.
		updateButton.setVisible(false);
		// done() removes this spinner in its finally block.
		featurePanel.add(featureSpinner, "wrap");
		pack();
		remoteInfoWorker = new RemoteInformationWorker();
		remoteInfoWorker.execute();
	}

	/**
	 * Fetches the remote skin description in doInBackground and applies it to the dialog's
	 * components in done(), which SwingWorker runs on the event thread.
	 */
	class RemoteInformationWorker extends SwingWorker<XMLResource, Object> {

		/**
		 * Written in doInBackground and read in done(), which runs only after doInBackground
		 * finishes.
		 */
		private List<JLabel> loadedFeatures;
		private Exception featureError;

		@Override
		protected XMLResource doInBackground() throws Exception {
			// Prefers the title property and falls back to the engine's skin name.
			String name = props.getProperty("title");
			if (name == null) {
				name = context.getEngine().getSkin();
			}
			XMLResource remoteInfo = new Resty(new Resty.Option[0])
					.xml("http://skininfo.example/integration/skin-info/" + IO.urlEncode(name));
			// Features are built only when the reply has a /reply/skin element. A failure is
			// stored rather than thrown, so done() can still apply the version and URLs first.
			if (remoteInfo != null && remoteInfo.get("/reply/skin").item(0) != null) {
				try {
					loadedFeatures = createFeatureList(remoteInfo);
				} catch (Exception ex) {
					featureError = ex;
				}
			}
			return remoteInfo;
		}

		@Override
		protected void done() {
			try {
				// get() throws if the background work threw or was cancelled; the catch below then
				// shows the placeholders.
				XMLResource remoteInfo = get();
				if (remoteInfo != null && remoteInfo.get("/reply/skin").item(0) != null) {
					checkVersion(remoteInfo);
					setSkinURLs(remoteInfo);
					// Rethrown only after the version and URLs were applied, so a feature failure
					// keeps those and replaces the features with the no-info message.
					if (featureError != null) {
						throw featureError;
					}
					List<JLabel> featureList = loadedFeatures;
					if (featureList != null) {
						featurePanel.getContentPanel().removeAll();
						for (JLabel label : featureList) {
							featurePanel.add(label);
						}
					}
				} else {
					remoteUnavailable();
				}
			} catch (Exception ignore) {
				remoteUnavailable();
			} finally {
				// Runs in every case; when the content panel was already cleared, the spinner is
				// gone and this removal changes nothing.
				featurePanel.getContentPanel().remove(featureSpinner);
				pack();
			}
		}

		private void setSkinURLs(XMLResource remoteInfo) throws Exception {
			String supportForumUrl = remoteInfo.get("/reply/skin/supportForumUrl", String.class);
			String homepageUrl = remoteInfo.get("/reply/skin/homepageUrl", String.class);
			supportURL.setText(supportForumUrl);
			supportURL.setURL(supportForumUrl);
			homepageURL.setText(homepageUrl);
			homepageURL.setURL(homepageUrl);

		}

		private void checkVersion(XMLResource remoteInfo) {
			try {
				String remoteVersion = remoteInfo.get("/reply/skin/current-version", String.class);
				versionSpinner.setVisible(false);
				latestVersion.setText(remoteVersion);
				latestVersion.setVisible(true);
				// The update button appears only when the local version compares lower than the
				// remote one. Any failure, such as a missing or unparsable version, is only logged
				// and the button stays hidden.
				if (new VersionNumber(currentVersion.getText()).compareTo(new VersionNumber(latestVersion.getText())) < 0) {
					updateButton.setVisible(true);
				}
			} catch (Exception ex) {
				Logger.getLogger(JSkinInfo.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		private void remoteUnavailable() {
			versionSpinner.setVisible(false);
			// "???" marks a latest version that could not be fetched.
			latestVersion.setText("???");
			latestVersion.setVisible(true);
			featurePanel.getContentPanel().removeAll();
			JLabel noInfo = new JLabel(Msg.get("skinInfo.noRemoteInfo"));
			featurePanel.add(noInfo);
		}

		/**
		 * The NodeList is copied into a List so it can be streamed. Each feature takes its icon
		 * from svgIconUrl if present, otherwise from iconUrl. A malformed URL, or a missing
		 * iconUrl or description, throws out of this method and ends up in featureError.
		 */
		private List<JLabel> createFeatureList(XMLResource remoteInfo) throws Exception {
			final List<JLabel> featureList = new ArrayList<>();
			NodeList featureNodes = remoteInfo.get("/reply/features/feature");
			List<Node> features = new ArrayList<>();
			for (int i = 0; i < featureNodes.getLength(); i++) {
				features.add(featureNodes.item(i));
			}
			// Load the feature icons in parallel
			featureList.addAll(features.parallelStream().map(node -> {
				try {
					NamedNodeMap attrs = node.getAttributes();
					Icon icon = null;
					Node svgIconUrlNode = attrs.getNamedItem("svgIconUrl");
					if (svgIconUrlNode != null) {
						icon = Icons.get(new URL(svgIconUrlNode.getTextContent()));
					} else {
						URL iconUrl = new URL(attrs.getNamedItem("iconUrl").getTextContent());
						MileNix.logger.finer("Icon: " + iconUrl);
						icon = new ImageIcon(iconUrl);
					}
					return new JLabel(attrs.getNamedItem("description").getTextContent(), icon, JLabel.CENTER);
				} catch (MalformedURLException ex) {
					throw new RuntimeException(ex);
				}
			}).collect(Collectors.toList()));
			return featureList;
		}
	}
}
