/*
 * Holds the application's preferences in one shared instance that getConfig creates on first use.
 * The constructor takes the working directory as program directory and, if its skins or plugins
 * subdirectory is missing, falls back in turn to a system property, the class path's parent and
 * the class location. It then stores a look and feel name and builds chained directories that put
 * the per-user configuration directory in front of the program's skins, ext, plugins and tools
 * directories. Most settings are plain bean properties, but some setters also change JVM-wide
 * state (default Locale, proxy system properties, logger level) and some fire property change
 * events that listeners added directly or through bind receive. Nested enums supply the choices
 * for several settings and their localized labels.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Unbound;

/**
 * Application-wide configuration values.
 */
public class Config implements Serializable {
	/**
	 * Default for the illegalCharacters property; getIllegalCharacters returns this string until
	 * setIllegalCharacters replaces it.
	 */
	final static String ILLEGAL_CHARACTERS = "#$%&*\"\\/:;?=|";
	
	/**
	 * Created on the first getConfig call; every later call returns this same instance.
	 */
	private static Config theConfig;
	
	/** The program directory. */
	public File progDir;
	
	/** The skins directory under the program directory. */
	public File skinsDir;
	public ChainedDirectory chainedSkinsDir; // The skins directory under the configuration directory, chained to the skins directory of the program.
	ChainedDirectory chainedExtDir;	// The ext directory under the configuration directory, chained to the ext directory under the program directory.
	ChainedDirectory chainedPluginsDir; // The plugins directory under the configuration directory, chained to the plugins directory under the program directory.
	ChainedDirectory chainedToolsDir; // The tools directory under the configuration directory, chained to the tools directory under the program directory.
	
	/** The plugins directory under the program directory. */
	public File pluginsDir;
	
	/**
	 * The value "default" means follow the JVM's user.language property; getInterpretedLanguage
	 * and setLanguage both resolve it that way.
	 */
	public String language = "default";
	private String lookAndFeel;
	private String webHostListUrl = "http://photo-software.example/web-hosts.xml";
	private boolean cleanOutputFiles = true;
	private boolean synchronizeOutputDirectory = true;
	private boolean cacheThumbnails = true;
	private AfterPublishBehavior afterPublishing = AfterPublishBehavior.openPublishingSuccessfulPage;
	private boolean showInfoBarInPreview = false;
	private boolean encryptManifest = false;
	private String manifestPassword;
	private boolean zipstreaming = true;
	/**
	 * Only a fallback: isDebugMode lets the debugMode system property override it.
	 */
	private boolean debugMode;
	private String myAlbumsLocation;
	private boolean showTipOfTheDay = true;
	private int traceVersion = 3;
	private boolean includeHiResImagesDefault = true;
	private LabelType labelType = LabelType.caption;
	private FileAddBehavior fileAddBehavior = FileAddBehavior.COPY;
	private String illegalCharacters = ILLEGAL_CHARACTERS;
	private boolean rememberCopiedFiles = true;
	private boolean writeXmp = true;
	private int maxSimultaneousTransfers = 8;
	private boolean compatibilityMode = false;
	private boolean useNativeFileDialogs = true;
	private boolean checkSpelling = true;
	private boolean showOpenHTMLEditorButton = true;
	private boolean rememberWindowBounds = false;
	private boolean indexAlbumObjects = true;
	private boolean indexMetadata = false;
	private boolean compressAudioClips = true;
	private int folderPropertiesWidth = 240;
	private int explorerScrollSpeed = 16;
	private PreviewMode previewMode = PreviewMode.external;
	private boolean serverBasedPreview = false;
	private BgNotifications bgNotifications = BgNotifications.NORMAL;
	private ThumbnailQuality thumbnailQuality = ThumbnailQuality.HQ;
	private String decoderAVIF;
	/**
	 * Marked transient, so it is left out when the configuration is serialized.
	 */
	private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private boolean unifyColorModel = true;
	private boolean videoSupported = true;
	private boolean useHardLinks = false;
	private boolean prettyPrintJSON = false;
	private boolean includeLifeboatFile = true;
	
	/**
	 * Extensions (lowercase, without the dot) of the videos that the video processor converts.
	 */
	private static final Set<String> SUPPORTED_VIDEO_FORMATS = new HashSet<String>(Arrays.asList(
			"mp4", "m4v", "mov", "avi", "wmv", "mpg", "mpeg", "mts", "m2ts", "3gp", "mkv", "webm", "flv"));
	
	private Config() {
		// An empty relative path made absolute resolves to the current working directory.
		progDir = new File("").getAbsoluteFile();
		newProgDir();
		// If either skins or plugins is missing here, the program directory is looked for
		// elsewhere, in this order: the milenix.installation.dir property, the parent of the class
		// path, the root of the class location, then the empty path.
		if (!(skinsDir.exists() && pluginsDir.exists())) {			
			String instDirName = System.getProperty("milenix.installation.dir");
			if (instDirName != null) {
				progDir = new File(instDirName);
			} else {									
				// With a single class path entry such as an absolute path ending in lib/app.jar,
				// the program directory becomes that lib directory; a class path of several
				// entries joined by the path separator names no existing file, so the next
				// fallback runs.
				File classPath = new File(System.getProperty("java.class.path"));
				if (classPath.exists()) {
					progDir = classPath.getAbsoluteFile().getParentFile();
				} else {
					// The resource three levels above MileNix's package directory is the root that
					// the classes are loaded from; its parent becomes the program directory.
					URL url = MileNix.class.getResource("../../../");
					if (url != null) {
						progDir = new File(url.getFile()).getParentFile();
					} else {
						progDir = new File("");
					}
				}
			}						
			// skinsDir and pluginsDir are recomputed for the chosen directory; whether they exist
			// is not checked again.
			newProgDir();
		}
		// Takes the swing.defaultlaf system property when it is set, otherwise the platform's
		// system look and feel class name; setLookAndFeel only stores the name.
		setLookAndFeel(System.getProperty("swing.defaultlaf") == null ? UIManager.getSystemLookAndFeelClassName() : System.getProperty("swing.defaultlaf"));
		// Must come after the program directory is settled, because the chains are rooted at
		// skinsDir and progDir.
		updateChainedDirs();
	}

	private void updateChainedDirs() {
		// The skins chain starts from skinsDir, which setSkinsDirectory may have changed, while
		// the other three always start from directories under progDir.
		chainedSkinsDir = new ChainedDirectory(skinsDir);
		chainedExtDir = new ChainedDirectory(new File(progDir, "ext"));
		chainedPluginsDir = new ChainedDirectory(new File(progDir, "plugins"));
		chainedToolsDir = new ChainedDirectory(new File(progDir, "tools"));
		File configDir = MiniConfig.getMiniConfig().configDir;
		// Without a configuration directory the four chains hold only the program's own
		// directories; with one, a directory of the same name under it is placed in front, chained
		// to the program's one.
		if (configDir != null) {
			chainedSkinsDir = new ChainedDirectory(new File(configDir, "skins"), chainedSkinsDir);
			chainedExtDir = new ChainedDirectory(new File(configDir, "ext"), chainedExtDir);
			chainedPluginsDir = new ChainedDirectory(new File(configDir, "plugins"), chainedPluginsDir);
			chainedToolsDir = new ChainedDirectory(new File(configDir, "tools"), chainedToolsDir);
		}
	}

	public static Config getConfig() {
		if (theConfig == null) {
			theConfig = new Config();
		}
		return theConfig;
	}

	/**
	 * Returns the file newName in the configuration directory, first copying oldName from the
	 * user's home directory when only the old file exists, so a setting file moves to the new
	 * place once and is not copied again.
	 */
	public static File getConfigFile(String newName, String oldName) {
		File oldFile = new File(System.getProperty("user.home"), oldName);
		File newFile = new File(MiniConfig.getMiniConfig().configDir, newName);
		// mkdir creates only the last directory level, so the configuration directory's parent has
		// to exist already.
		MiniConfig.getMiniConfig().configDir.mkdir();
		try {
			if (!newFile.exists() && oldFile.exists()) {
				IO.copyFile(oldFile, newFile, false);
				System.out.println("Config file " + newFile + " migrated from old location " + oldFile);
			}
			return newFile;
		} catch (IOException ex) {
			// A failed copy surfaces as an unchecked exception wrapping the IOException.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Recomputes the skins and plugins directories and rebuilds all four chains, which replaces
	 * any skins directory set earlier with setSkinsDirectory.
	 */
	public void setProgramDirectory(File progDir) {
		this.progDir = progDir;
		newProgDir();
		updateChainedDirs();
	}
	
	public void setProgramDirectory(String progDir) {
		setProgramDirectory(new File(progDir));
	}
	
	public void setSkinsDirectory(File skinsDir) {
		this.skinsDir = skinsDir;
		// Only the skins chain is rebuilt, and it holds just this directory without the
		// configuration-directory layer that updateChainedDirs adds; a later setProgramDirectory
		// resets both.
		chainedSkinsDir = new ChainedDirectory(skinsDir);
	}
	
	public void setSkinsDirectory(String skinsDir) {
		setSkinsDirectory(new File(skinsDir));
	}
	
	public String getLanguage() {
		return language;
	}
	
	@Unbound
	public String getInterpretedLanguage() {
		// For example "default" with user.language "sv" gives "sv", while a stored "en" gives
		// "en".
		return language.equals("default") ? System.getProperty("user.language") : language;
	}
	
	/**
	 * Changes the JVM-wide default Locale, keeping user.country or "" when that is unset, then
	 * reloads the message bundle so later Msg lookups use the new language; for example "de" with
	 * user.country "SE" gives the locale de_SE.
	 */
	public void setLanguage(String language) {
		this.language = language;
		// language must not be null, since equals is called on it.
		if (!language.equals("default")) {
			Locale.setDefault(new Locale(language, System.getProperty("user.country", "")));
		} else {			
			Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
		}			
		Msg.reloadBundle();		
	}
	
	/**
	 * Both directories are derived from progDir, so this has to run whenever progDir changes.
	 */
	private void newProgDir() {
		skinsDir = new File(progDir, "skins");
		pluginsDir = new File(progDir, "plugins");
	}
	
	public String getLookAndFeel() {
		return lookAndFeel;
	}
	
	public void setLookAndFeel(String lookAndFeel) {
		this.lookAndFeel = lookAndFeel;
	}

	public String getWebHostListUrl() {
		return webHostListUrl;
	}

	public void setWebHostListUrl(String webHostListUrl) {
		this.webHostListUrl = webHostListUrl;
	}

	public boolean isCleanOutputFiles() {
		return cleanOutputFiles;
	}

	public void setCleanOutputFiles(boolean clean) {
		this.cleanOutputFiles = clean;
	}

	public boolean isSynchronizeOutputDirectory() {
		return synchronizeOutputDirectory;
	}

	public void setSynchronizeOutputDirectory(boolean synchronizeOutputDirectory) {
		this.synchronizeOutputDirectory = synchronizeOutputDirectory;
	}

	public boolean isCacheThumbnails() {
		return cacheThumbnails;
	}

	public void setCacheThumbnails(boolean cacheThumbnails) {
		this.cacheThumbnails = cacheThumbnails;
	}

	public AfterPublishBehavior getAfterPublishing() {
		return afterPublishing;
	}
	
	public void setAfterPublishing(AfterPublishBehavior afterPublishing) {
		this.afterPublishing = afterPublishing;
	}

	public boolean isShowInfoBarInPreview() {
		return showInfoBarInPreview;
	}

	public void setShowInfoBarInPreview(boolean showInfoBarInPreview) {
		this.showInfoBarInPreview = showInfoBarInPreview;
	}

	public boolean isEncryptManifest() {
		return encryptManifest;
	}

	public void setEncryptManifest(boolean encryptManifest) {
		this.encryptManifest = encryptManifest;
	}

	public String getManifestPassword() {
		return manifestPassword;
	}

	public void setManifestPassword(String manifestPassword) {
		this.manifestPassword = manifestPassword;
	}

	public boolean isZipstreaming() {
		return zipstreaming;
	}

	public void setZipstreaming(boolean zipstreaming) {
		this.zipstreaming = zipstreaming;
	}

	public boolean isDebugMode() {
		// A debugMode system property, when present, wins over the stored flag; when absent, the
		// stored flag is turned into "true" or "false" and parsed back. Anything other than "true"
		// in any case gives false.
		return Boolean.valueOf(System.getProperty("debugMode", "" + debugMode));
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
		// The logger level follows the argument, not the system property, so with a debugMode
		// property set isDebugMode and the logging level can disagree.
		MileNix.logger.setLevel(debugMode ? Level.FINE : Level.WARNING);
	}

	public String getMyAlbumsLocation() {
		// The stored location is replaced when it is null, empty, or its parent directory no
		// longer exists; a bare name with no parent is kept.
		if (myAlbumsLocation == null || myAlbumsLocation.length() == 0 || ((new File(myAlbumsLocation).getParentFile() != null) && !new File(myAlbumsLocation).getParentFile().exists())) {
			File userHome = FileSystemView.getFileSystemView().getDefaultDirectory();								
			File myAlbums = new File(userHome, Msg.get("newproject.myAlbumsDirectory"));
			// The replacement is the platform's default user directory plus a localized folder
			// name, stored through the setter so later calls return it without rebuilding it.
			setMyAlbumsLocation(myAlbums.getAbsolutePath());			
		}
		return myAlbumsLocation;
	}

	public void setMyAlbumsLocation(String myAlbumsLocation) {
		this.myAlbumsLocation = myAlbumsLocation;
	}

	public boolean isShowTipOfTheDay() {
		return showTipOfTheDay;
	}

	public void setShowTipOfTheDay(boolean showTipOfTheDay) {
		this.showTipOfTheDay = showTipOfTheDay;
	}

	public LabelType getLabelType() {
		return labelType;
	}

	public void setLabelType(LabelType labelType) {
		LabelType old = this.labelType;
		this.labelType = labelType;
		// PropertyChangeSupport sends no event when the old and new values are equal and non-null,
		// so setting the same label type again notifies no one.
		changeSupport.firePropertyChange("labelType", old, labelType);
	}

	public FileAddBehavior getFileAddBehavior() {
		return fileAddBehavior;
	}

	public void setFileAddBehavior(FileAddBehavior fileAddBehavior) {
		this.fileAddBehavior = fileAddBehavior;
	}

	public boolean isIncludeHiResImagesDefault() {
		return includeHiResImagesDefault;
	}

	public void setIncludeHiResImagesDefault(boolean includeHiResImagesDefault) {
		this.includeHiResImagesDefault = includeHiResImagesDefault;
	}

	public String getIllegalCharacters() {
		return illegalCharacters;
	}

	public void setIllegalCharacters(String illegalCharacters) {
		this.illegalCharacters = illegalCharacters;
	}

	public boolean isRememberCopiedFiles() {
		return rememberCopiedFiles;
	}

	public void setRememberCopiedFiles(boolean rememberCopiedFiles) {
		this.rememberCopiedFiles = rememberCopiedFiles;
	}

	public boolean isWriteXmp() {
		return writeXmp;
	}

	public void setWriteXmp(boolean writeXmp) {
		this.writeXmp = writeXmp;
	}

	public String getHttpProxyHost() {
		return System.getProperty("http.proxyHost");
	}

	public void setHttpProxyHost(String httpProxyHost) {
		// httpProxyHost must not be null. An empty string is written only when a proxy host is
		// already set, which overwrites it with ""; when none is set, an empty argument leaves the
		// property absent.
		if (httpProxyHost.length() > 0 || getHttpProxyHost() != null) {
			System.setProperty("http.proxyHost", httpProxyHost);
		}
	}

	public String getHttpProxyPort() {
		return System.getProperty("http.proxyPort");
	}

	public void setHttpProxyPort(String httpProxyPort) {
		// Same rule as the proxy host: empty input only overwrites a port that is already set, and
		// null input is not allowed.
		if (httpProxyPort.length() > 0 || getHttpProxyPort() != null) {
			System.setProperty("http.proxyPort", httpProxyPort);
		}
	}

	public int getMaxSimultaneousTransfers() {
		return maxSimultaneousTransfers;
	}

	public void setMaxSimultaneousTransfers(int maxSimultaneousTransfers) {
		this.maxSimultaneousTransfers = maxSimultaneousTransfers;
	}

	public boolean isCompatibilityMode() {
		return compatibilityMode;
	}

	public void setCompatibilityMode(boolean compatibilityMode) {
		this.compatibilityMode = compatibilityMode;
	}

	public boolean isUseNativeFileDialogs() {
		return useNativeFileDialogs;
	}

	public void setUseNativeFileDialogs(boolean useNativeFileDialogs) {
		this.useNativeFileDialogs = useNativeFileDialogs;
	}

	public boolean isUnifyColorModel() {
		return unifyColorModel;
	}	
	
	public void setUnifyColorModel(boolean unifyColorModel) {
		this.unifyColorModel = unifyColorModel;
	}

	public boolean isVideoSupported() {
		return videoSupported;
	}

	public void setVideoSupported(boolean videoSupported) {
		boolean old = this.videoSupported;
		this.videoSupported = videoSupported;
		// Listeners registered for "videoSupported" are told only when the value actually changes.
		changeSupport.firePropertyChange("videoSupported", old, videoSupported);
	}

	public Set<String> getSupportedVideoFormats() {
		// Returns the shared static set itself, not a copy.
		return SUPPORTED_VIDEO_FORMATS;
	}

	/**
	 * Whether files copied into an album are hard links to the originals where the file system
	 * allows it.
	 */
	public boolean isUseHardLinks() {
		return useHardLinks;
	}

	public void setUseHardLinks(boolean useHardLinks) {
		this.useHardLinks = useHardLinks;
	}

	public boolean isPrettyPrintJSON() {
		return prettyPrintJSON;
	}

	public void setPrettyPrintJSON(boolean prettyPrintJSON) {
		this.prettyPrintJSON = prettyPrintJSON;
	}

	public boolean isIncludeLifeboatFile() {
		return includeLifeboatFile;
	}

	public void setIncludeLifeboatFile(boolean includeLifeboatFile) {
		this.includeLifeboatFile = includeLifeboatFile;
	}

	/**
	 * A new formatter of dates and times in the short style of the current locale, so every caller
	 * gets its own (formatters are not thread-safe).
	 */
	@Unbound
	public SimpleDateFormat getDateFormatter() {
		return (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	public enum LabelType {
		fileName, caption;
	}
	
	public enum FileAddBehavior {
		/**
		 * COPY offers drag-and-drop copy as the main action and link as the alternative; LINK
		 * swaps the two.
		 */
		COPY("ui.copy", DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
		LINK("ui.link", DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY);
		
		private int dndAction;
		private int altDndAction;
		private String nameKey;

		private FileAddBehavior(String nameKey, int dndAction, int altDndAction) {
			this.nameKey = nameKey;
			this.dndAction = dndAction;
			this.altDndAction = altDndAction;
		}
		
		@Override
		public String toString() {
			// Returns the localized text for nameKey rather than the constant's name, so name()
			// has to be used where a stable identifier is needed.
			return Msg.get(nameKey);
		}
		
		public int getAction() {
			return dndAction;
		}
		
		public int getAltAction() {
			return altDndAction;
		}
	}
	
	public enum AfterPublishBehavior {
		openPublishingSuccessfulPage, openPublishedAlbum, doNothing;

		@Override
		public String toString() {
			// The label key is "prefs." plus the constant's name, for example doNothing gives
			// "prefs.doNothing".
			return Msg.get("prefs." + name());
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	/**
	 * A listener added this way is told only about changes of the named property.
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(property, l);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(property, l);
	}

	/**
	 * Listens to a property and calls the listener once at once, so it applies the current value.
	 */
	public void bind(String property, PropertyChangeListener l) {
		addPropertyChangeListener(property, l);
		// The event carries null as both old and new value, so a bound listener has to read the
		// current value from Config rather than from the event.
		l.propertyChange(new PropertyChangeEvent(this, property, null, null));
	}

	public boolean isCheckSpelling() {
		return checkSpelling;
	}

	public void setCheckSpelling(boolean checkSpelling) {
		boolean old = this.checkSpelling;
		this.checkSpelling = checkSpelling;
		// Fires only on a real change; equal booleans send no event.
		changeSupport.firePropertyChange("checkSpelling", old, checkSpelling);
	}

	public boolean isShowOpenHTMLEditorButton() {
		return showOpenHTMLEditorButton;
	}

	public void setShowOpenHTMLEditorButton(boolean showOpenHTMLEditorButton) {
		this.showOpenHTMLEditorButton = showOpenHTMLEditorButton;
	}

	public boolean isRememberWindowBounds() {
		return rememberWindowBounds;
	}

	public void setRememberWindowBounds(boolean rememberWindowBounds) {
		this.rememberWindowBounds = rememberWindowBounds;
	}

	public boolean isIndexAlbumObjects() {
		return indexAlbumObjects;
	}

	public void setIndexAlbumObjects(boolean indexAlbumObjects) {
		this.indexAlbumObjects = indexAlbumObjects;
	}

	public boolean isIndexMetadata() {
		return indexMetadata;
	}

	public void setIndexMetadata(boolean indexMetadata) {
		this.indexMetadata = indexMetadata;
	}

	/**
	 * Whether an attached audio clip that is not compressed is recoded to MP3.
	 */
	public boolean isCompressAudioClips() {
		return compressAudioClips;
	}

	public void setCompressAudioClips(boolean compressAudioClips) {
		this.compressAudioClips = compressAudioClips;
	}

	/**
	 * The least width in pixels of the explorer's folder properties panel.
	 */
	public int getFolderPropertiesWidth() {
		return folderPropertiesWidth;
	}

	public void setFolderPropertiesWidth(int folderPropertiesWidth) {
		this.folderPropertiesWidth = folderPropertiesWidth;
	}

	/**
	 * The scroll step in pixels of the explorer and the projects panel.
	 */
	public int getExplorerScrollSpeed() {
		return explorerScrollSpeed;
	}

	public void setExplorerScrollSpeed(int explorerScrollSpeed) {
		int old = this.explorerScrollSpeed;
		this.explorerScrollSpeed = explorerScrollSpeed;
		// Old and new are boxed for the event; setting the same speed again sends none.
		changeSupport.firePropertyChange("explorerScrollSpeed", old, explorerScrollSpeed);
	}

	public PreviewMode getPreviewMode() {
		return previewMode;
	}

	public void setPreviewMode(PreviewMode previewMode) {
		PreviewMode old = this.previewMode;
		this.previewMode = previewMode;
		// Listeners of "previewMode" are told about the switch; equal modes send no event.
		changeSupport.firePropertyChange("previewMode", old, previewMode);
	}

	/**
	 * Whether the preview is served by the local preview server rather than read as files.
	 */
	public boolean isServerBasedPreview() {
		return serverBasedPreview;
	}

	public void setServerBasedPreview(boolean serverBasedPreview) {
		this.serverBasedPreview = serverBasedPreview;
	}

	public BgNotifications getBgNotifications() {
		return bgNotifications;
	}

	public void setBgNotifications(BgNotifications bgNotifications) {
		this.bgNotifications = bgNotifications;
	}

	public ThumbnailQuality getThumbnailQuality() {
		return thumbnailQuality;
	}

	public void setThumbnailQuality(ThumbnailQuality thumbnailQuality) {
		ThumbnailQuality old = this.thumbnailQuality;
		this.thumbnailQuality = thumbnailQuality;
		// Listeners of "thumbnailQuality" are told about the change, for example from HQ to LQ,
		// and can read the new bounds from getBounds.
		changeSupport.firePropertyChange("thumbnailQuality", old, thumbnailQuality);
	}

	/**
	 * The AVIF decoder to prefer; null leaves the choice to the reader.
	 */
	public String getDecoderAVIF() {
		return decoderAVIF;
	}

	public void setDecoderAVIF(String decoderAVIF) {
		this.decoderAVIF = decoderAVIF;
	}

	/**
	 * Where the album preview is shown: inside the main window, in a window of its own, or in the
	 * web browser.
	 */
	public enum PreviewMode {
		embedded, windowed, external;
	}

	/**
	 * How notifications of background makes are shown.
	 */
	public enum BgNotifications {
		NORMAL, DISCRETE, NONE;
	}

	/**
	 * The bounds that explorer thumbnails are loaded at.
	 */
	public enum ThumbnailQuality {
		/**
		 * LQ loads thumbnails within 160 by 160 pixels and HQ within 320 by 320.
		 */
		LQ(new Dimension(160, 160)), HQ(new Dimension(320, 320));

		private final Dimension bounds;

		private ThumbnailQuality(Dimension bounds) {
			this.bounds = bounds;
		}

		/**
		 * A copy, so callers may change it.
		 */
		public Dimension getBounds() {
			// Returns a new Dimension each call, so changes to it never reach the constant's
			// stored bounds.
			return new Dimension(bounds);
		}
	}

	/**
	 * The fields of the explorer's details editor; toString is the field's label.
	 */
	public enum FieldType {
		title, caption, keywords, fileName, creator, rights, rightsURL, added, modified, creationDate,
		cameraDate, dimensions, size;

		@Override
		public String toString() {
			// The label key is "details." plus the constant's name, for example rightsURL gives
			// "details.rightsURL".
			return Msg.get("details." + name());
		}
	}

	/**
	 * The orderings of the album projects list.
	 */
	public enum ProjectOrdering {
		projectsByName, projectsByReverseName, projectsByUse;

		@Override
		public String toString() {
			// Labels come from "prefs." plus the constant's name, the same scheme as
			// AfterPublishBehavior.
			return Msg.get("prefs." + name());
		}
	}
}
