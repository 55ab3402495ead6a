/*
 * Builds a non-modal preferences dialog with four tabs. It moves each setting between its widgets,
 * the default project property file and the `Config` singleton. The combo boxes are filled by
 * static helpers while the fields are initialized: languages come from the program's `texts`
 * folder, look and feels from `UIManager`, and thread counts from the processor count. The
 * constructor builds the layout and then loads values. OK writes the widgets into `Config` and
 * then into the file. Cancel reloads the file and then `Config`. Language and look-and-feel
 * choices take effect at once when they differ from `Config`.
 */
package se.dradedex.milenix;

import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import net.milenix.slideshow.SlideShowFactory;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LanguageMapper;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Preferences dialog for MileNix. Texts, titles and tooltips of the GUI components are set
 * through annotations.
 */
public class JPreferencesWindow extends JSmartDialog implements JComponentHolder {

	/**
	 * Owner frame; its status bar receives error messages, and it is re-translated and re-laid out
	 * after a language or look-and-feel change.
	 */
	MileNixFrame parent;

	JTabbedPane tabs = new JTabbedPane();

	@Text("ui.~")
	@ToolTipText("ui.~ToolTip")
	JCheckBox debugMode = new JCheckBox();

	@Text("ui.~")
	@ToolTipText("ui.~ToolTip")
	JCheckBox checkForUpdates = new JCheckBox();

	@Text("prefs.~")
	JCheckBox closeProgressDialog = new JCheckBox();

	@Text
	JCheckBox useLayoutHints = new JCheckBox();

	@Text("ui.~")
	@ToolTipText("ui.~ToolTip")
	JCheckBox restorePreviousSettings = new JCheckBox();

	@Text("prefs.~")
	JCheckBox writeXmp = new JCheckBox();

	/**
	 * Filled by static helpers during field initialization, so both combos already hold their
	 * items before `jbInit` runs.
	 */
	JComboBox language = new JComboBox(fillLanguages());
	JComboBox lookAndFeel = new JComboBox(fillLookAndFeels());

	@TabTitle("ui.mainPanel")
	ControlPanel general = new ControlPanel();

	@TabTitle("ui.albumMenu")
	ControlPanel album = new ControlPanel();

	@TabTitle("ui.~Title")
	ControlPanel publishing = new ControlPanel();

	@TabTitle("ui.advancedPanel")
	ControlPanel advanced = new ControlPanel();

	@Title("prefs.webProxy")
	ControlPanel webProxy = new ControlPanel();

	@Title("prefs.~Border")
	ControlPanel skins = new ControlPanel();

	@Title("prefs.imageEditingBorder")
	ControlPanel editing = new ControlPanel();

	@Title("prefs.~Border")
	ControlPanel guides = new ControlPanel();

	@Text("prefs.~")
	JCheckBox showWarnings = new JCheckBox();

	@Title("prefs.~Border")
	ControlPanel multipleProcessors = new ControlPanel();

	@Text("prefs.nThreadsLabel")
	JLabel cpuCoresLabel = new JLabel();

	/**
	 * Holds 1 to N, where N is the reported processor count; `jbInit` selects the last entry, so
	 * with 8 processors the items are 1..8 and 8 is selected.
	 */
	JComboBox cpuCores = new JComboBox(fillCpuCores());

	@Text("prefs.myAlbumsLocation")
	JLabel myAlbumsLocationLabel = new JLabel();

	JTextField myAlbumsLocation = new JSmartTextField();

	private JButton browseButton = new JButton(Icons.getIcon("small.folder"));

	/**
	 * Created with this dialog as owner; `browseButton` reuses it for every browse.
	 */
	private DirectoryChooser myAlbumsLocationChooser = ChooserFactory.createDirectoryChooser(this);

	@Text("prefs.illegalCharacters")
	@ToolTipText("prefs.illegalCharactersToolTip")
	JLabel illegalCharactersLabel = new JLabel();

	@ToolTipText("prefs.illegalCharactersToolTip")
	JTextField illegalCharacters = new JSmartTextField();

	@Text("prefs.language")
	JLabel languageLabel = new JLabel();

	@Text("prefs.lookAndFeel")
	JLabel lookAndFeelLabel = new JLabel();

	@Text("prefs.slideShow")
	JLabel slideShowLabel = new JLabel();

	@Text("prefs.~")
	JCheckBox cleanOutputFiles = new JCheckBox();

	@Text("prefs.~")
	@ToolTipText("prefs.~ToolTip")
	JCheckBox synchronizeOutputDirectory = new JCheckBox();

	@Text("prefs.~")
	JCheckBox cacheThumbnails = new JCheckBox();

	@Text("prefs.fileAddBehavior")
	JLabel fileAddBehaviorLabel = new JLabel();
	/**
	 * Items are the `Config` enum constants themselves, so the selected item is the enum value.
	 */
	public JComboBox fileAddBehavior = new JComboBox(
			new Object[] { Config.FileAddBehavior.COPY, Config.FileAddBehavior.LINK });

	@Text("prefs.~")
	@ToolTipText("prefs.~ToolTip")
	JCheckBox rememberCopiedFiles = new JCheckBox();

	@Text("prefs.~")
	JCheckBox thumbnailsInFileChooser = new JCheckBox();

	@Text("prefs.videoSupport")
	JCheckBox videoSupported = new JCheckBox();

	@Text("prefs.showPreviewInfoBar")
	JCheckBox showInfoBarInPreview = new JCheckBox();

	@Text("prefs.afterPublishingAction")
	JLabel afterPublishingLabel = new JLabel();
	JComboBox afterPublishing = new JComboBox(
			new Object[] { Config.AfterPublishBehavior.openPublishingSuccessfulPage,
					Config.AfterPublishBehavior.openPublishedAlbum,
					Config.AfterPublishBehavior.doNothing });

	@Text("ui.includeHiresImages")
	@ToolTipText("ui.hiResImagesToolTip")
	JCheckBox includeHiResImagesDefault = new JCheckBox();

	@Text("ui.~")
	@ToolTipText("ui.~ToolTip")
	JCheckBox includeLifeboatFile = new JCheckBox();

	@Text("prefs.maxSimultaneousTransfers")
	JLabel maxSimultaneousTransfersLabel = new JLabel();
	/**
	 * Offers simultaneous transfer counts from 1 to 10.
	 */
	JComboBox maxSimultaneousTransfers = new JComboBox(new Object[] { new Integer(1),
			new Integer(2), new Integer(3), new Integer(4), new Integer(5), new Integer(6),
			new Integer(7), new Integer(8), new Integer(9), new Integer(10) });

	/**
	 * Both toggles start selected and are public; they are not placed in any panel of this dialog.
	 */
	public JToggleButton addressBar = new JToggleButton("", true);

	public JToggleButton largeThumbnails = new JToggleButton("", true);

	JCheckBox expandedMainSettings = new JCheckBox();
	JCheckBox expandedFolderSettings = new JCheckBox();

	JTextField userName = new JTextField();

	JTextField password = new JTextField();

	JCheckBox rememberSignIn = new JCheckBox();

	JCheckBox doNotShowSigninAgain = new JCheckBox();

	JCheckBox backgroundSignInOnStart = new JCheckBox();

	@Title("ui.~")
	JCollapsiblePanel paranoia = new JCollapsiblePanel(new RiverLayout());

	@Text("prefs.~")
	@ToolTipText("prefs.~ToolTip")
	JCheckBox encryptManifest = new JCheckBox();

	@Text("prefs.manifestPassword")
	JLabel manifestPasswordLabel = new JLabel();

	JTextField manifestPassword = new JTextField(12);

	@Title("ui.advancedPanel")
	JCollapsiblePanel advancedPublishing = new JCollapsiblePanel(new RiverLayout());

	@Text("prefs.~")
	@ToolTipText("prefs.~ToolTip")
	JCheckBox zipstreaming = new JCheckBox();

	@Text("prefs.~")
	JCheckBox rememberWindowBounds = new JCheckBox();

	@Text("prefs.~")
	JCheckBox backupProjects = new JCheckBox();

	@Text("prefs.~")
	JCheckBox showTipOfTheDay = new JCheckBox();

	@ToolTipText("share.hostName")
	JTextField httpProxyHost = new JTextField(12);

	@ToolTipText("share.port")
	JTextField httpProxyPort = new JTextField(4);

	@Text("prefs.~")
	@ToolTipText("prefs.~ToolTip")
	JCheckBox compatibilityMode = new JCheckBox();

	@Text("prefs.~")
	JCheckBox useNativeFileDialogs = new JCheckBox();

	@Text("prefs.~")
	@ToolTipText("prefs.~ToolTip")
	JCheckBox unifyColorModel = new JCheckBox();

	@Text("ui.restore")
	Action restoreIllegalCharacters = new AbstractAction() {
		public void actionPerformed(ActionEvent ae) {
			// Resets the field to a fixed set of characters, replacing whatever the user typed.
			illegalCharacters.setText("#$%&*\"\\/:;?=|");
		}
	};

	@Bound
	Rectangle windowBounds = new Rectangle();

	public JPreferencesWindow(MileNixFrame parent) {
		super(parent, false);
		this.parent = parent;
		// Failures while building or loading are only printed, so the dialog is still constructed
		// even if either step throws.
		try {
			jbInit();
			loadPreferences();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Build the UI. Labels and tooltips are set by the <code>Text</code>-
	 * and <code>ToolTipText</code> annotations (see top).
	 */
	private void jbInit() throws Exception {
		// These selections are the fallback for any setting that neither the project file nor
		// `Config` supplies, because `loadPreferences` runs after `jbInit`.
		expandedMainSettings.setSelected(true);
		rememberSignIn.setSelected(true);
		useLayoutHints.setSelected(true);
		restorePreviousSettings.setSelected(true);
		showWarnings.setSelected(true);
		cleanOutputFiles.setSelected(true);
		synchronizeOutputDirectory.setSelected(true);
		cacheThumbnails.setSelected(true);
		thumbnailsInFileChooser.setSelected(true);
		checkForUpdates.setSelected(true);
		zipstreaming.setSelected(true);
		includeLifeboatFile.setSelected(true);
		ComponentUtilities.whenSelectedEnable(encryptManifest, manifestPasswordLabel,
				manifestPassword);
		// Defaults the thread count to the highest value offered.
		cpuCores.setSelectedIndex(cpuCores.getItemCount() - 1);
		debugMode.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Writes the level as a system property and reads it back; selected gives "DEBUG",
				// which goes through `Level.getLevel`, while unselected gives "OFF", which takes
				// the `Level.OFF` branch.
				System.setProperty("log.level", debugMode.isSelected() ? "DEBUG" : "OFF");
				String logLevel = System.getProperty("log.level");
				if (logLevel != null && !logLevel.equals("OFF")) {
					Logger.setLevel(Level.getLevel(logLevel));
				} else {
					Logger.setLevel(Level.OFF);
				}
			}
		});
		showTipOfTheDay.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					// Any click, checking or unchecking, clears the record of shown notifications;
					// the checked `BackingStoreException` from the preferences store is rethrown
					// unchecked.
					JNotification.forgetAllShown();
				} catch (BackingStoreException ex) {
					throw new RuntimeException(ex);
				}
			}
		});

		browseButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// The chooser opens at the directory currently typed in the field; the field
				// changes only on approval, so cancelling leaves the text as it was.
				myAlbumsLocationChooser.setCurrentDirectory(new File(myAlbumsLocation.getText()));
				if (myAlbumsLocationChooser.showOpenDialog(JPreferencesWindow.this) == JFileChooser.APPROVE_OPTION) {
					myAlbumsLocation.setText(myAlbumsLocationChooser.getSelectedFile()
							.getAbsolutePath());
				}
			}
		});

		Action okAction = new AbstractAction(Msg.get("ok")) {
			public void actionPerformed(ActionEvent e) {
				// The dialog is hidden before saving, so a save error dialog appears after the
				// window has closed.
				setVisible(false);
				savePreferences();
			}
		};
		Action cancelAction = new AbstractAction(Msg.get("cancel")) {
			public void actionPerformed(ActionEvent e) {
				// Hiding first and then restoring means the next time the dialog opens it shows
				// the last saved values rather than the discarded edits.
				setVisible(false);
				cancelPreferences();
			}
		};
		registerActions(okAction, cancelAction);

		language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
		lookAndFeel.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));

		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		// The tabs are added without titles; the `TabTitle` annotations on the panel fields carry
		// them.
		tabs.add(general);
		tabs.add(album);
		tabs.add(publishing);
		tabs.add(advanced);
		c.add("br hfill vfill", tabs);
		general.add("br", languageLabel);
		general.add("tab", language);
		general.add("br", lookAndFeelLabel);
		general.add("tab", lookAndFeel);
		general.add("br", cpuCoresLabel);
		general.add("tab", cpuCores);
		general.add("p", checkForUpdates);
		general.add("br", closeProgressDialog);
		general.add("br", showWarnings);
		general.add("br", debugMode);
		general.add("br", thumbnailsInFileChooser);
		general.add("br", showInfoBarInPreview);
		general.add("br", rememberWindowBounds);
		general.add("br", backupProjects);
		general.add("br", showTipOfTheDay);
		album.add("br", myAlbumsLocationLabel);
		album.add("tab hfill", myAlbumsLocation);
		album.add(browseButton);
		album.add("br", illegalCharactersLabel);
		album.add("tab hfill", illegalCharacters);
		album.add(new JButton(restoreIllegalCharacters));
		// The processor panel is disabled when fewer than two processors are reported.
		if (Runtime.getRuntime().availableProcessors() < 2) {
			multipleProcessors.setEnabled(false);
		}
		album.add("br", cleanOutputFiles);
		album.add("br", synchronizeOutputDirectory);
		album.add("br", cacheThumbnails);
		album.add("br", fileAddBehaviorLabel);
		album.add(fileAddBehavior);
		album.add("br", rememberCopiedFiles);
		album.add("br", videoSupported);
		// The skin and image-editing panels are nested inside the album tab rather than being tabs
		// of their own.
		skins.add(useLayoutHints);
		skins.add("br", restorePreviousSettings);
		album.add("br hfill", skins);
		editing.add(writeXmp);
		album.add("br hfill", editing);
		publishing.add("br", afterPublishingLabel);
		publishing.add("tab", afterPublishing);
		publishing.add("br", includeHiResImagesDefault);
		publishing.add("br", includeLifeboatFile);
		publishing.add("br", maxSimultaneousTransfersLabel);
		// An empty constraint keeps the combo on the same row as its label.
		publishing.add("", maxSimultaneousTransfers);
		// Collapsible panels receive their children through `getContentPanel`, not through `add`
		// on the panel itself.
		advancedPublishing.getContentPanel().add(zipstreaming);
		publishing.add("br hfill", advancedPublishing);
		paranoia.getContentPanel().add(encryptManifest);
		paranoia.getContentPanel().add("br", manifestPasswordLabel);
		paranoia.getContentPanel().add("tab", manifestPassword);
		publishing.add("p hfill", paranoia);

		webProxy.add(httpProxyHost);
		webProxy.add(new JLabel(":"));
		webProxy.add(httpProxyPort);
		advanced.add("hfill", webProxy);
		advanced.add("p", compatibilityMode);
		// The native file dialog option is offered only on a Mac.
		if (Platform.isMac()) {
			advanced.add("br", useNativeFileDialogs);
		}
		advanced.add("br", unifyColorModel);

		// Runs after every component has been created and placed, so the annotated texts reach all
		// of them.
		Msg.maintainTranslated(this);
	}

	/**
	 * Read the preferences from the project file (if it exists) and put them into the UI. Values
	 * from <code>Config</code> object overrides to set new default values.
	 */
	public void loadPreferences() {
		// If the file is null, missing or unreadable, the widgets keep the `jbInit` defaults; an
		// `IOException` is ignored.
		if (MileNixFrame.defaultProjectFile != null && MileNixFrame.defaultProjectFile.exists()) {
			try {
				Properties props = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
				PropertyBinder.syncUI(props, this);
			} catch (IOException ex) {
				// Fail silently
			}
		}
		// Applied after the file, so `Config` wins: if the file says one value and `Config`
		// another, the widget shows the `Config` value.
		BeanBinder.getProperties(Config.getConfig(), this);
	}

	/**
	 * Save user preferences to the project properties file.
	 */
	public void savePreferences() {
		// Stays null if a failure happens before the file is opened.
		FileOutputStream fos = null;
		try {
			Config config = Config.getConfig();
			// Only settings exposed by this dialog's widgets are collected here.
			Properties visiblePreferences = PropertyBinder.getProperties(this);

			// Pushes the widget values into `Config` first; `allPreferences` is then read from the
			// updated `Config` together with the widget properties.
			BeanBinder.setProperties(config, visiblePreferences);
			Properties allPreferences = BeanBinder.getProperties(config, visiblePreferences);

			Properties defaults = new Properties();

			// Existing keys are read first so that entries this dialog does not manage survive;
			// `putAll` then overrides matching keys, for example file a=1,b=2 plus dialog b=3
			// writes a=1,b=3.
			if (MileNixFrame.defaultProjectFile.exists()) {
				defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
			}
			defaults.putAll(allPreferences);
			// Opened only after the merge, because opening the stream empties the file and the old
			// contents must already be in `defaults`.
			fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
			defaults.store(fos, "MileNix Project");
		} catch (Exception ex) {
			// Any failure, including a null project file, is shown both in a dialog and on the
			// parent's status bar; `finally` still closes the stream after the `return`.
			Debug.showErrorDialog(this, ex);
			parent.statusBar.setText(ex.getMessage());
			return;
		} finally {
			IO.close(fos);
		}
	}

	/**
	 * Cancel all the changes made to the preference dialog (since the last save).
	 */
	private void cancelPreferences() {
		try {
			// Uses the same order as `loadPreferences`: file values first, then `Config` over
			// them. Unlike loading, a missing file syncs an empty property set.
			Properties defaults = new Properties();
			if (MileNixFrame.defaultProjectFile.exists()) {
				defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
			}
			PropertyBinder.syncUI(defaults, this);
			BeanBinder.getProperties(Config.getConfig(), this);
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
			parent.statusBar.setText(ex.getMessage());
		}
	}

	private static Object[] fillLanguages() {
		// Each `.properties` file in the program's `texts` folder becomes one language entry.
		File dir = new File(Config.getConfig().progDir, "texts");
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".properties");
			}
		});
		// Slot 0 is reserved for the system-default entry, which is filled after sorting.
		Object[] result = new Object[files.length + 1];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			int underscoreIndex = name.indexOf('_');
			String iso2;
			// A file name without an underscore counts as English; otherwise the code is the text
			// between the first underscore and the last dot, so "name_sv.properties" gives "sv".
			if (underscoreIndex == -1) {
				iso2 = "en";
			} else {
				iso2 = name.substring(underscoreIndex + 1, name.lastIndexOf('.'));
			}
			result[i + 1] = new Item(iso2, LanguageMapper.getFullName(iso2));
		}
		// Sorts only slots 1 onward by each Item's `item` string, ignoring case, so slot 0 stays
		// first.
		Arrays.sort(result, 1, result.length, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String)((Item)o1).item).compareToIgnoreCase((String)((Item)o2).item);
			}
		});
		result[0] = new Item("default", Msg.get("prefs.systemDefault"));
		return result;
	}

	private static Object[] fillLookAndFeels() {
		UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
		// Two extra leading slots hold the system default and the Alloy class; the installed look
		// and feels follow from index 2, so the system one can appear twice.
		Object[] result = new Object[lafInfo.length + 2];
		result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.get("prefs.systemDefault"));
		result[1] = new Item("com.incors.plaf.alloy.AlloyLookAndFeel", "Alloy");
		for (int i = 0; i < lafInfo.length; i++) {
			result[i + 2] = new Item(lafInfo[i].getClassName(), lafInfo[i].getName());
		}
		return result;
	}

	private static Object[] fillSlideShow() {
		return SlideShowFactory.getSlideShowKeys();
	}

	private static Object[] fillCpuCores() {
		// One entry per reported processor, numbered from 1.
		Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Integer(i + 1);
		}
		return result;
	}

	void language_actionPerformed(ActionEvent e) {
		Item lang = (Item)language.getSelectedItem();
		String newLang = (String)lang.value;
		Config config = Config.getConfig();
		// Nothing happens when the selection equals the current `Config` language. When it
		// differs, `parent.ui2Engine` runs before the texts reload and `parent.engine2UI` runs
		// after.
		if (!config.getLanguage().equals(newLang)) {
			config.setLanguage(newLang);
			// Turbo-update language
			parent.ui2Engine();
			Msg.setTexts();
			parent.setTexts();
			parent.engine2UI();
		}
	}

	void lookAndFeel_actionPerformed(ActionEvent e) {
		String laf = (String)((Item)lookAndFeel.getSelectedItem()).value;
		Config config = Config.getConfig();
		// `Config` is updated before the look and feel is applied, so it keeps the new class name
		// even if `UIManager` rejects it; that error appears only on the status bar.
		if (!config.getLookAndFeel().equals(laf)) {
			config.setLookAndFeel(laf);
			try {
				UIManager.setLookAndFeel(laf);
				AlloyLookAndFeel.updateAllUIs();
				// `pack` resizes the dialog to the new component sizes, and the parent frame is
				// re-validated to lay out its components again.
				this.pack();
				parent.validate();
			} catch (Exception ex) {
				parent.statusBar.setText(ex.toString());
			}
		}
	}

}
