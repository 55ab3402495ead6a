/*
 * Builds a static web album from a folder tree of images and holds every album setting as a bean
 * property. A run starts with prepareMakeAlbum, which resets the per-run state: the root
 * AlbumObject tree, the BeanShell interpreter, the template parser, the outermost Scope, the
 * resource folder and the thread pool. makeAlbum then calls makeAlbumForFolder from the root
 * downward; for each folder it first reads every object's metadata into its own Scope in parallel,
 * then writes the paged index pages, then lets ImageProcessingTasks pull objects from a shared
 * Counter to write slide pages, scaled images and thumbnails, and finally runs the post-folder
 * scripts before recursing. Template variables live in nested Scopes (globals, then folder, then
 * index page, then object), so a lookup falls back outward. The finally block of makeAlbum runs
 * the closing scripts, clears the run state and shuts the pool down, so every make needs a new
 * prepare.
 */
package se.dradedex.milenix;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.TargetError;
import bsh.UtilEvalError;

import com.adobe.xmp.XMPException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDescriptor;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import net.milenix.remotefs.RemoteFSException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.metadata.IIOMetadata;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.swing.ImageIcon;

import marcoschmidt.ImageInfo;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.filterManager.FilterRenderer;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.Template;
import se.dradedex.util.annotations.Unbound;

/**
 * Make album based on image files in a directory.
 *
 */
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	
	/**
	 * Returned by getDisplayVersion and getInternalVersion; the internal version also goes into
	 * the "internalVersion" global and into the script that getWidgetInjectionCode writes into
	 * each page.
	 */
	public static final String PRODUCT_DISPLAY_VERSION = "10";
	public static final String PRODUCT_INTERNAL_VERSION = "10.10.7";
	/**
	 * A properties file applied through setProperties, only when no frame exists: the constructor
	 * reads it from the program's system folder and setSkin reads it from the skin folder.
	 */
	public static final String HEADLESS_SETTINGS_NAME = "headless-settings.jap";
	/**
	 * Ordering keys; setImageOrdering stores one of these three, mapping every value it does not
	 * recognise to ORDER_BY_SIMPLE_NAME.
	 */
	public static final String ORDER_BY_DATE = "OrderByDate";
	public static final String ORDER_BY_NAME = "OrderByName";
	public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
	
	public static final String CUSTOM_ORDER_FILE = "albumfiles.txt";
	
	/**
	 * Image linking modes. setImageLinking stores exactly one of these four constants and maps
	 * unknown values to LINK_SCALED, which is why makeAlbumForFolder can test the field against
	 * LINK_ORIGINALS by identity.
	 */
	public static final String LINK_ORIGINALS = "LinkOriginals";
	public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
	public static final String LINK_HI_RES_VIA_SCALED = "LinkHiResViaScaled";
	public static final String LINK_SCALED = "LinkScaled";
	/**
	 * Scaling method names handed to ImageScaler.getScaler; any method but SCALE_SMOOTH lets
	 * processImage subsample while loading, and SCALE_FAST makes scaleToFit skip sharpening.
	 */
	public static final String SCALE_SMOOTH = "ScaleSmooth";
        public static final String SCALE_MEDIUM = "ScaleMedium";
        public static final String SCALE_FAST = "ScaleFast";
        /**
         * Skin subfolder copied into every output folder by makeAlbumForFolder; when the skin has
         * no "res" folder it also stands in as the resource path in links and as srcResDir.
         */
        static final String GIFS_DIR = "gifs";
        
	/**
	 * Name of the processed style sheet: written once into the resource folder, or into every
	 * output folder when resDir is null.
	 */
	private static final String STYLES_FILE = "styles.css";
	
        /**
         * Credit texts; toString looks up the localised text under "ui." plus the constant name,
         * and getCreditText picks one at random the first time it is asked.
         */
        public enum CreditText { credit1, credit2, credit3, credit4, credit5, credit6, credit7, credit8, credit9, credit10, credit11, credit12;
            @Override
            public String toString() {
                return Msg.get("ui." + name());
            }
        }
	
	/**
	 * Loaded once for the class; processImage draws it at offset (1, 2) onto the scaled image and
	 * thumbnail of media files that have a thumbnail file beside them.
	 */
	static Image filmImage = new ImageIcon(MileNixObject.class.getResource("images/bigfilm.png")).getImage();
	
	private static final String DEFAULT_INDEX_PAGE_NAME = "index";
	/**
	 * Rows per page used when rows is 0, so a folder normally fits one page; with 6 columns a page
	 * then holds 999 * 6 = 5994 objects.
	 */
	private static final int MAX_ROWS = 999;
	/**
	 * Static, so every AlbumBean in the JVM sees the same map; addGlobals exposes it to templates
	 * and scripts as "application".
	 */
	protected static final Map application = new PrintSafeHashMap(); // Same map within the same scripting context
	public HashMap<String, EvalStat> evalStats = new HashMap<String, EvalStat>();
	
	/**
	 * Formats EXIF values for readComment and addImageInfo; both set its date format to df before
	 * use.
	 */
	private ImageInfoFormatter formatter = new ImageInfoFormatter();
        private Config cfg = Config.getConfig();

	/**
	 * Cleared through setUsing(null) on each full prepare.
	 */
	Object using; // Object instance this bean is using
        
	// Runtime information
	private Map album; // Map representing all folders and images.
        /**
         * Outermost Scope of a run; every folder, page and object scope chains back to it.
         * Replaced by prepareMakeAlbum and by processBeanShellFile(File).
         */
        Scope globalVariables;
        /**
         * Filled only in compatibility mode; otherwise prepareMakeAlbum puts in a map whose get
         * aborts the run (see there).
         */
        Map<File, Scope> fileVariables;

        /**
         * indexTemplate is read from index.htt on each full prepare; slideTemplate is null when
         * slides are off or slide.htt is missing or empty, and then no slide pages are made and
         * closeup links point at images.
         */
        Template indexTemplate;
	Template slideTemplate;
	
	/**
	 * These switches decide which snippets makeIndexPages and makeSlide inject into each written
	 * page.
	 */
	private boolean mediaRSS = true;
	private boolean widgetInjection = true;
	private boolean excludeBacklinks = false;
	private boolean suppressIEWarnings = true;
        /**
         * Rebuilt from the skin folder by setSkin and prepareMakeAlbum; decides compatibility
         * mode, automatic widget injection and whether hi-res links replace the original path.
         */
        private SkinProperties skinProperties;
        
	private String userName = "";
        
        static final String mediaRSSPath = "album.rss";
                
	/**
	 * Set at each prepare; the cleaning methods delete only files older than this, so files
	 * already written in the current run survive.
	 */
	private long startTime;
	/**
	 * Progress numbers for listener events; processedFiles is raised only through the synchronized
	 * nextProcessedFile because several tasks finish images at once.
	 */
	private int processedFiles, totalFiles;
	
	// General properties
	private String directory = "";
	/**
	 * The size strings are rewritten by their setters from the parsed Dimensions, so they always
	 * have the form "WxH".
	 */
	private String thumbSize = "124x124";	// Size of thumbnails
	private String imageSize = "640x480"; 	// Size of scaled images and images on image pages "640x480"
	private Color imageBackgroundColor = Color.white;
	
	// Internal representation of the sizes
	Dimension thumbDim = new Dimension(124, 124);
	Dimension imageDim = new Dimension(640, 480);
	/**
	 * rows and cols set the page grid; a limit of 0 or less means no limit on the objects per
	 * folder.
	 */
	private int cols = 6;
	private int rows = 4;
	private int limit = 0;
	/**
	 * JPEG quality for scaled images and thumbnails, as a percentage; thumbnails use 0.95 instead
	 * when highThumbnailCompressionQuality is set.
	 */
	private int qualityPercent = 85;
	private boolean highThumbnailCompressionQuality = false;
	/**
	 * Divided by 100 to give the sharpening amount; below 5 percent scaleToFit does not sharpen.
	 */
	private int sharpenPercent = 25;
	private boolean progressiveMode = false;
	private boolean classicReaders = false;
	private boolean useThumbForFolderIcon = true;
	/**
	 * Both the size of the thread pool made by prepareMakeAlbum and the number of tasks started
	 * per folder.
	 */
	private int cpuCores = Runtime.getRuntime().availableProcessors();
	private boolean slides = true;
        private boolean makeThumbs=true;
        /**
         * Put into the embed template variables by makeEmbedCode.
         */
        private int albumWidth = 560;
        private int albumHeight = 420;
        /**
         * Copy-on-write list: add and remove build a new Vector, so the fire methods can iterate
         * the reference they read without locking.
         */
        private transient Vector albumBeanListeners;
        /**
         * Created on the first addPropertyChangeListener; until then firePropertyChange does
         * nothing.
         */
        private PropertyChangeSupport changeSupport;

        public int getAlbumHeight() {
            return albumHeight;
        }

        public void setAlbumHeight(int albumHeight) {
            this.albumHeight = albumHeight;
        }

        public int getAlbumWidth() {
            return albumWidth;
        }

        public void setAlbumWidth(int albumWidth) {
            this.albumWidth = albumWidth;
        }

        public boolean isMakeThumbs() {
            return makeThumbs;
        }

        public void setMakeThumbs(boolean makeThumbs) {
            this.makeThumbs = makeThumbs;
        }
	
	/**
	 * An empty or null pattern makes prepareMakeAlbum use the default SimpleDateFormat.
	 */
	private String dateFormat = "";
        private String scalingMethod = SCALE_MEDIUM;
        private boolean hardwareScaling = false;
	private boolean subdirs = true;
	/**
	 * When set, outputs that are newer than their source are kept and output folders are not
	 * cleaned; smartMakeAlbum sets it from the image settings hash.
	 */
	private boolean appendImages = false;
	/**
	 * When set, subfolders whose sources are not newer than their output are skipped
	 * (needsToProcessDir) and left out of the progress total.
	 */
	private boolean updatedDirsOnly = false;
	private boolean excludeByDefault = false;
	/**
	 * Copies image metadata into scaled images; part of the image settings hash.
	 */
	private boolean keepMetaData = false;
	private boolean keepXmpData = true;
	private String homepageAddress = "";
	private String homepageLinkText = "";
	/**
	 * During a make with frameset.htt present this gets "-frame" appended and the bare name moves
	 * to framesetPageName; the finally block of makeAlbum swaps them back.
	 */
	private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
	private String framesetPageName;
	/**
	 * When false, encode returns paths unchanged.
	 */
	private boolean urlEncode = false;
	private String imageOrdering = ORDER_BY_DATE;
	/**
	 * Cleared by setImageOrdering so a chosen key takes effect again.
	 */
	private Comparator customImageOrdering;
	
	private boolean metaData = true;	// Read metadata inside files
	/**
	 * A relative value is resolved against the image folder by getInterpretedOutputDirectory.
	 */
	private String outputDirectory = "album";
	private String imageLinking = LINK_SCALED;
	/**
	 * Together with the linking mode, decides whether processImage copies originals into the
	 * album.
	 */
	private boolean copyOriginals = true;
	private String skin = "Turtle";
	private String style = "Black.css";
	private String resourceDirectory = "res";
	private String thumbDirectory = "thumbs";
	private String closeupDirectory = "slides";
	private String slideDirectory = "slides";
	private String hiResDirectory = "hi-res";
	/**
	 * Prefixes put before the target names of thumbnail and scaled files.
	 */
	private String thumbnailPrefix = "";
	private String closeupPrefix = "";
	private String pageExtension = ".html";
	private boolean includeDirectories = true;
	/**
	 * Both maps are put into every global scope after the built-in variables, user variables last,
	 * so they override built-ins of the same name.
	 */
	private Map userVariables = new PrintSafeHashMap();
	private Map skinVariables = new PrintSafeHashMap();
	private boolean frames;
	private String accountProfileName = ""; // Currently used account profile name
	private String remoteDirectory = "album"; // Current root path
	private boolean reverseOrder;
	
	/**
	 * Album-wide filters, each tagged with the stage it runs at; the list is part of the image
	 * settings hash.
	 */
	private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();  // List of JAFilterNode
	
	/**
	 * textEncoding starts as the file.encoding system property and is used for writing pages
	 * unless writeUTF8 is set.
	 */
	private String characterEncoding;
	private String textEncoding;
	private boolean writeUTF8 = true;
	/**
	 * When set and a scaled file already exists, processImage loads that file as its source
	 * instead of the original.
	 */
	boolean _useScaledImagesAsOriginals = false; // Slight hack not to break some custom skins
	private boolean directoriesFirst = true;
	/**
	 * A regular expression; the default matches every name that starts with a dot.
	 */
	private String ignorePattern = "\\..*";
	private String includePattern = "";
	
	// Comment sources
	boolean readXmp = true;
	boolean textFileComment = true;
	boolean jpegComment = false;
	boolean iptcCaption = true;
	boolean exifUserComment = true;
	/**
	 * Which field supplies an object's title.
	 */
	TitleSource titleSource = TitleSource.IPTCObjectName;
        

	boolean highQualityThumbs = true;
	/**
	 * Makes getTargetName give every non-JPEG name a .jpg extension.
	 */
	boolean forceJPEGWriting = false; // Saves png files as jpeg unconditionally
	
	private boolean superimposeFilmIcon = true;
	
	/**
	 * Lets the EXIF image description stand in when there is no EXIF user comment.
	 */
	boolean exifImageDescription = false; // Used to override description priority list
	/**
	 * df is replaced at each prepare from dateFormat; mediaRssDf keeps an English-locale pattern
	 * in the date form RSS feeds use.
	 */
	private DateFormat df = new SimpleDateFormat();
        private DateFormat mediaRssDf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	/**
	 * Resolved through the chained skins folder, so the skin may live in any folder of that chain.
	 */
	private File skinDir = cfg.chainedSkinsDir.getFile(skin);
	/**
	 * Slides folder of the folder being processed; set by makeAlbumForFolder and read by
	 * processImage and makeSlide, so it is only valid while that folder's images are made.
	 */
	private File slidesDir;
	/**
	 * Null when the skin has no "res" folder; links and the style sheet then fall back to
	 * per-folder files.
	 */
	private File resDir;
        /**
         * The skin's "res" folder, or its gifs folder when that does not exist.
         */
        public File srcResDir;  // May be ignored if resDir is null
	/**
	 * Set by prepareMakeAlbum and cleared in the finally block of makeAlbum; addGlobals also
	 * resets it from directory when updatedDirsOnly is set.
	 */
	private File rootImageDir;
	private File projectDir = new File(""); // In local file system
	transient AlbumObject root;
	File rootOutputDir; // Stores absolute path
	/**
	 * Defaults from the configuration; setImageLinking turns it on when hi-res linking is chosen.
	 */
	private boolean includeHiResImages = true;
	/**
	 * Bounding box for hi-res copies: an image is scaled down to fit 2048 by 2048 with its aspect
	 * kept.
	 */
	private java.awt.Dimension hiResDim = new Dimension(2048, 2048);
	/**
	 * Replaced on each full prepare; pageNamer supplies index and slide page names.
	 */
	private PageNamer pageNamer;
        private FileNamer fileNamer;
	private boolean visibleOnProfilePage = true;
	private boolean notifyFollowers = true;
	private boolean showInRecentAlbumsList = true;
	private String webPassword = "";
	private LicenseManager licenseManager;
        /**
         * setSearchEngineFriendlyNames leaves this field as it is, so it keeps false and
         * prepareMakeAlbum picks the standard factory and file namer.
         */
        private boolean searchEngineFriendlyNames = false;
	
        /**
         * Made at the end of a full prepare with cpuCores threads; shut down by the finally blocks
         * of makeAlbum and makeEmbedCode and by close.
         */
        ExecutorService threadPool = null;

	/**
	 * Chosen lazily by getCreditText, then kept.
	 */
	private CreditText creditText;

	/**
	 * Paging state of makeIndexPages, rewritten for each index page and left at the last page's
	 * values afterwards.
	 */
	int currentRows;
	int indexNum;
	int imagesPerIndex;
	int indexImageCount;
	Scope indexVariables;
	/**
	 * Shared BeanShell interpreter; replaced by initInterpreter on each prepare, so variables set
	 * by scripts persist only within a run.
	 */
	Interpreter interpreter;
	/**
	 * Shared template parser; each use resets it before loading variables, and makeSlide locks on
	 * it because image tasks run in parallel.
	 */
	TemplateParser parser;

	public LicenseManager getLicenseManager() {
		// Fetched from the shared context on first use and kept.
		if (licenseManager == null) 
			licenseManager = MileNixContext.getInstance().getLicenseManager();
		
		return licenseManager;	
	}
	
	void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	public PageNamer getPageNamer() {
		return pageNamer;
	}

	public void setPageNamer(PageNamer pageNamer) {
		this.pageNamer = pageNamer;
	}
	
	public FileNamer getFileNamer() {
		return fileNamer;
	}
	
	public void setFileNamer(FileNamer fileNamer) {
		this.fileNamer = fileNamer;
	}
        /**
         * Does the per-folder image work of ImageProcessingTask; replaceable with
         * setImageProcessor.
         */
        private ImageProcessor imageProcessor = new StandardImageProcessor();
        /**
         * Loads skin and plugin classes; also the parent for the script engine pool and the
         * context class loader while the settings hash is encoded.
         */
        private CloseableURLClassLoader classLoader;
        /**
         * The folder's objects being paged by makeIndexPages, or the top objects in makeEmbedCode;
         * the AST suppliers read it at call time.
         */
        AlbumObject[] currentObjects;
        

    /**
     * Returns displayable version - used in GUI etc.
     * @return String representation of version, e.g. "10"
     */
    public static String getDisplayVersion() { return PRODUCT_DISPLAY_VERSION; }
    	
    /**
     * Returns version used internally.
     * @return String representation of version, e.g. "10.10.7"
     */
    public static String getInternalVersion() { return PRODUCT_INTERNAL_VERSION; }

        /**
         * Creates an instance using the global MileNix context. Preference settings
         * are not considered. That is the responsibility of the caller.
         */
	public AlbumBean() {
		// Delegates to the constructor below with the shared context.
		this(MileNixContext.getInstance());
	}

        /**
         * Creates an instance using the given MileNix context.
         */
	public AlbumBean(MileNixContext context) {
		// The first engine made in a context registers itself as the engine and installs its
		// object factory; later ones keep the existing factory.
		if (context.getAlbumObjectfactory() == null) {
			context.setEngine(this);
			AlbumObjectFactory factory = new AlbumObjectFactory(this);
			context.setAlbumObjectfactory(factory);
		}
	
                // Read from the configuration here rather than in the field initializer, so every
                // new engine takes the current default.
                includeHiResImages = Config.getConfig().isIncludeHiResImagesDefault();
        
		textEncoding = System.getProperty("file.encoding");
		
		// These platform encodings are replaced by ISO-8859-1; setTextEncoding also writes the
		// value back into the file.encoding system property.
		if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252"))
			setTextEncoding("ISO-8859-1");
		
		// Needs skinDir, which the field initializers have already resolved for the default skin.
		initInterpreter();

		//
		// Setup settings according to configuration if no preference settings were included.
		//
		if (MileNixContext.getInstance().getFrame() == null) {
			// Headless settings from the program's system folder override the defaults; a read
			// failure aborts construction with a RuntimeException.
			File systemDir = new File(Config.getConfig().progDir, "system");
			File headlessSettingsFile = new File(systemDir, HEADLESS_SETTINGS_NAME);
			if (headlessSettingsFile.exists()) {
				Properties props = new Properties();
				try {
					FileInputStream fis = new FileInputStream(headlessSettingsFile);
					props.load(fis);
					fis.close();
					setProperties(props);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
        }
        
        public SkinProperties getSkinProperties() {
            return skinProperties;
        }

        /**
         * A new interpreter always gets a new class loader and script engine pool from
         * setClassLoader.
         */
        void initInterpreter() {
            interpreter = new Interpreter();
            setClassLoader();
	}
        
        void setClassLoader() {
            // Missing skin folders are left out of the search path; the global plugins folder and
            // its jars are always added.
            File skinPluginsDir = new File(skinDir, "plugins");
            File skinLibDir = new File(skinDir, "lib");
            try {
                LinkedList<URL> all = new LinkedList<URL>();
                if (skinPluginsDir.exists())
                    all.add(skinPluginsDir.toURI().toURL());
                if (skinLibDir.exists())
                    all.addAll(Main.buildURLList(skinLibDir));
                all.add(cfg.pluginsDir.toURI().toURL());
                all.addAll(Main.buildURLList(cfg.pluginsDir));
                URL[] allURLs = all.toArray(new URL[0]);

                // The skin loader searches the skin's plugins folder, then its lib jars, then the
                // global plugins and their jars, with the application loader as parent.
                classLoader = new CloseableURLClassLoader(allURLs, getClass().getClassLoader());
                interpreter.setClassLoader(classLoader);
                // The pool is rebuilt around the new loader so script engines see the same classes
                // as BeanShell.
                scriptEnginePool = new ScriptEnginePool(classLoader);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        public void unloadCurrentSkin() {
            // Clears the skin user interface first, then closes the loader, then setSkin("")
            // points skinDir at the empty skin name and, with an interpreter present, builds a new
            // loader for it.
            if (MileNixContext.getInstance().getFrame() != null)
                MileNixContext.getInstance().getFrame().setSkinUI(null);
         
            classLoader.close();
            
            setSkin("");
        }

    @Override
        public AlbumBean clone() {
            try {
                return (AlbumBean)super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }

        public void setImageProcessor(ImageProcessor processor) {
            this.imageProcessor = processor;
        }
        
        private String getImageSettingsHash() {
            // Collects only the settings that change image output; the hash of these is stored in
            // the project properties, and an equal hash lets a smart make append instead of
            // redoing every image.
            HashMap props = new HashMap();
            props.put("imageSize", getImageSize());
            props.put("thumbSize", getThumbSize());
            props.put("scalingMethod", getScalingMethod());
            props.put("sharpenPercent", getSharpenPercent());
            props.put("qualityPercent", getQualityPercent());
            // Added only when true, so with the option off the map, and therefore the hash, is the
            // same as a map without the key.
            if (highThumbnailCompressionQuality)
                props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
            props.put("progressiveMode", isProgressiveMode());
            props.put("keepMetaData", isKeepMetaData());
            
            props.put("filterStack", filters);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // XMLEncoder resolves classes through the context class loader, so the skin loader is
            // set for the time of encoding, letting filter classes from skins be written; the old
            // loader is put back after close.
            ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(classLoader);
            XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
            e.setExceptionListener(new ExceptionListener() {
                @Override public void exceptionThrown(Exception e) { e.printStackTrace(System.err); }
            });
            try {
                e.writeObject(props);
                e.close();
                Thread.currentThread().setContextClassLoader(threadCL);

                String s = bos.toString("UTF-8");            

                BufferedReader in = new BufferedReader(new StringReader(s));
                // The second line XMLEncoder writes is the java element, whose attributes carry
                // the running Java version, so skipping both header lines keeps the hash
                // independent of the Java version.
                in.readLine(); // Skip XML declaration line
                in.readLine(); // Skip second line

                StringBuilder buf = new StringBuilder();
                String line;
                while ( (line = in.readLine()) != null) {
                    buf.append(line);
                    buf.append('\n');
                }

                // The MD5 of the remaining XML text is the hash that makeAlbum stores as
                // "imageSettingsHash".
                return DigestUtil.md5(buf.toString());
                
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        private void writeObject(ObjectOutputStream oos) throws IOException {
            // Default serialization; transient fields such as the listener vector and root are not
            // written.
            oos.defaultWriteObject();
        }
        
        private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
            ois.defaultReadObject();
        }
        
	public void setDirectory(String newDirectory) {
		// Listeners hear of the change only when the new value differs from the old one.
		String oldDirectory = this.directory;
		this.directory = newDirectory;
		if (!this.directory.equals(oldDirectory))
			firePropertyChange("directory", oldDirectory, newDirectory);
	}

	public void setProjectDir(File projectDir) {
		this.projectDir = projectDir;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public void setThumbSize(String newThumbSize) throws ParameterException {
		// parseSize normalises the value: "160" becomes "160x160" and "200 X 150" becomes
		// "200x150".
		this.thumbSize = newThumbSize;
		thumbDim = parseSize(thumbSize);
		thumbSize = "" + thumbDim.width + "x" + thumbDim.height; // Gives things like "160x120"
	}
	
	public String getThumbSize() {
		return thumbSize;
	}
	
	public void setImageSize(String newImageSize) throws ParameterException {
		// Same normalising as setThumbSize, e.g. "800" becomes "800x800".
		this.imageSize = newImageSize;
		imageDim = parseSize(imageSize);
		imageSize = "" + imageDim.width + "x" + imageDim.height; // Gives things like "640x480"
	}
	
	public String getImageSize() {
		return imageSize;
	}
	
	public void setCols(int newCols) {
		// A zero is ignored because cols divides the page count and row count in makeIndexPages.
		if (newCols == 0) return; // Ignore
		this.cols = newCols;
	}
	
	public int getCols() {
		return cols;
	}
	
	public void setQualityPercent(int newQualityPercent) {
		this.qualityPercent = newQualityPercent;
	}
	
	public int getQualityPercent() {
		return qualityPercent;
	}
	
	public boolean isHighThumbnailCompressionQuality() {
		return highThumbnailCompressionQuality;
	}

	public void setHighThumbnailCompressionQuality(boolean max) {
		this.highThumbnailCompressionQuality = max;
	}

	public void setSharpenPercent(int newSharpenPercent) {
		this.sharpenPercent = newSharpenPercent;
	}
	
	public int getSharpenPercent() {
		return sharpenPercent;
	}
	
	public void setProgressiveMode(boolean newProgressiveMode) {
		this.progressiveMode = newProgressiveMode;
	}
	
	public boolean isProgressiveMode() {
		return progressiveMode;
	}
	
	// For custom skins
	public void useScaledImagesAsOriginals(boolean use) {
		// When set, processImage reuses an existing scaled file as its source image.
		this._useScaledImagesAsOriginals = use;
	}
	
	public void setClassicReaders(boolean newClassicReaders) {
		this.classicReaders = newClassicReaders;
	}
	
	public boolean isClassicReaders() {
		return classicReaders;
	}
	
	public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon) {
		this.useThumbForFolderIcon = newUseThumbForFolderIcon;
	}
	
	public boolean isUseThumbForFolderIcon() {
		return useThumbForFolderIcon;
	}
	
	public void setCpuCores(int cpuCores) {
		// Used when tasks are started for a folder; the pool size follows it only from the next
		// full prepare.
		this.cpuCores = cpuCores;
	}
	
	public int getCpuCores() {
		return cpuCores;
	}
	
	public void setSlides(boolean newSlides) {
		this.slides = newSlides;
	}
	
	public boolean isSlides() {
		return slides;
	}
	
	
	public void setDateFormat(String newDateFormat) {
		this.dateFormat = newDateFormat;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}
	
	public DateFormat getDateFormatAsObject() {
		// The DateFormat of the current run, replaced at each prepare.
		return df;
	}
	
	public ImageInfoFormatter getImageInfoFormatter() {
		return formatter;
	}
	
	public Color getImageBackgroundColor() {
		return imageBackgroundColor;
	}
	
	public void setImageBackgroundColor(Color backgroundColor) {
		this.imageBackgroundColor = backgroundColor;
	}

	public void processTemplateFile(File source, File dest) throws IOException, ElementException {
		// Reads the file, substitutes the parser's current variables and elements, and writes it
		// in UTF-8 or textEncoding.
		String data = IO.readTextFile(source);
		data = processTemplate(data);
		if (suppressIEWarnings)
			data = injectSuppressWarningsCode(data);
	
		IO.writeTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
	}

	public String processTemplate(String template) throws ElementException {
		String data = template;
		// Plain "$name" substitution runs before element parsing, so variable references inside
		// elements are already text when the parser sees them; the parser is not reset here and
		// keeps its current variables.
		Replacer replacer = fillReplacer(new Replacer(), parser.getVariables());
		data = replacer.replace(data);
		data = parser.parseElements(data);
		
		return data;
	}
	
	public void processTemplateFile(File source, File dest, Map vars) throws IOException, ElementException {
		// Picks UTF-8 or textEncoding, then delegates to the private overload.
		processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
	}
	
	private void processTemplateFile (File source, File dest, Map vars, String encoding) throws IOException, ElementException {
		// The given variables drive both the "$name" substitution and the parser.
		String data = IO.readTextFile(source);

		Replacer replacer = fillReplacer(new Replacer(), vars);
		data = replacer.replace(data);
		
		// Without the reset, variables loaded for the previous page or slide would still be
		// visible to this template.
		parser.reset();			// Make sure nothing lingers...
		parser.putAll(vars);
		
		data = parser.parseElements(data);
		if (suppressIEWarnings)
			data = injectSuppressWarningsCode(data);

		IO.writeTextFile(data, dest, encoding);
	}
	
	public File[] listFiles(File dir, boolean includeDirs, File outputDir) throws IOException {
		// The collection is sorted; with includeDirs false the filter gets a null include argument
		// and ignorePattern.
		FileCollection fc = new FileCollection(this, dir); 
		fc.setDoSort(true);
		FileFilter filter;
		if (includeDirs)
			filter = new AlbumFileFilter(this);
		else {
			filter = new AlbumFileFilter(this, null, ignorePattern);
		}
		
		return fc.listFiles(filter);
	}

	private void cleanIfRequested(File dir) throws IOException {
		// The folder is created first; its files are cleaned only when the configuration asks for
		// it and the run does not append.
		dir.mkdir();
		if (cfg.isCleanOutputFiles() && !appendImages) 
			cleanDirectory(dir);
	}
	
	/**
	 * Deletes only files, not subfolders, and only those not written during the current run.
	 */
	private void cleanDirectory(final File dir) throws IOException {
		if (!dir.isDirectory()) throw new IllegalArgumentException("Parameter is not a directory: " + dir);
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			if (!files[i].isDirectory())
				if (files[i].lastModified() < startTime)
					files[i].delete();
	}

	/**
	 * Like cleanDirectory but recursive; File.delete removes a folder only when it is empty, so a
	 * folder still holding files from this run stays.
	 */
	private void cleanDirectoryTree(final File dir) throws IOException {
		if (!dir.isDirectory()) throw new IllegalArgumentException("Parameter is not a directory: " + dir);
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) cleanDirectoryTree(files[i]);
			if (files[i].lastModified() < startTime)
				files[i].delete();
		}
	}

	private AlbumObject[] limitTo(AlbumObject[] arr, int max) {
		// Example: 10 objects with max 4 give the first 4; max 0, a negative max or max 10 or more
		// give the array unchanged.
		if (max > 0 && max < arr.length) {
			AlbumObject[] limited = new AlbumObject[max];
			for (int i = 0; i < max; i++)
				limited[i] = arr[i];
			return limited;
		}
		return arr;
	}
	
	/**
	 * Static web pages are processed separately after the index pages, so they are kept out of the
	 * page grid.
	 */
	private static List<AlbumObject> excludePages(List<AlbumObject> all) {
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all)
			if (ao.getCategory() != Category.webPage)
				filtered.add(ao);
		
		return filtered;
	}
	
	private static AlbumObject[] excludeFolders(AlbumObject[] all) {
		// When there are no folders the same array is returned without a copy.
		boolean foundFolders = false;
		
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all)
			if (!ao.isFolder())
				filtered.add(ao);
			else
				foundFolders = true;
		
		return (foundFolders ? filtered.toArray(new AlbumObject[filtered.size()]) : all);
	}
	
	private static AlbumObject[] excludeHidden(AlbumObject[] all) {
		// Same pattern as excludeFolders: the input array is returned when nothing is hidden.
		boolean foundHidden = false;
		
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all)
			if (!ao.isHidden())
				filtered.add(ao);
			else
				foundHidden = true;
		
		return (foundHidden ? filtered.toArray(new AlbumObject[filtered.size()]) : all);
	}
        
	private static AlbumObject[] toArray(List<AlbumObject> all) {
		// Keeps only included objects, counting first so the array has its exact size, and keeps
		// their order.
		int nIncluded = 0;
		for (AlbumObject ao : all)
			if (ao.isIncluded())
				nIncluded++;
		
		AlbumObject[] included = new AlbumObject[nIncluded];
		int i = 0;
		for (AlbumObject ao : all)
			if (ao.isIncluded())
				included[i++] = ao;
		
		return included;
	}
	
	@SuppressWarnings("unchecked")
	private void makeAlbumForFolder(AlbumObject folder, File outputDir, final int level) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException {
		if (!folder.isFolder())
			throw new IllegalArgumentException(Msg.get("engine.invalidDirectoryError"));

		List<AlbumObject> children = folder.getChildren();
		// Every included child, web pages too; it is what gets registered and where static pages
		// are found.
		AlbumObject[] reallyAllObjects = toArray(children);
		AlbumObject[] allObjects = toArray(excludePages(children));
		// Included children that are neither pages nor folders, i.e. the images and other files
		// that get processed.
		AlbumObject[] objects = excludeFolders(allObjects); // Included images

		// With neither subfolders nor folder entries wanted, folders are dropped from the index
		// grid too.
		if (!subdirs && !includeDirectories)
			allObjects = objects;
		
		// The limit applies to each list on its own: with limit 5 and 3 folders listed first, the
		// index shows those 3 folders and 2 files while processing still covers 5 files.
		objects = limitTo(objects, limit);
		allObjects = limitTo(allObjects, limit);
                
		outputDir.mkdirs();
		
		// Skin resources, style resources, common.css and the chosen style are written once, into
		// the root's resource folder.
		if (level == 0) { // Top folder				
			if (resDir != null) {
				File stylesResDir = new File(skinDir, "styles/"+IO.baseName(style));
				
				// Skin resources first, so same-named files from the style's resource folder
				// overwrite them.
				IO.copyDirectoryContent(srcResDir, resDir, true);
				// Add or overwrite resources
				if (stylesResDir.exists())
					IO.copyDirectoryContent(stylesResDir, resDir, true);	
				
				File commonStyleFile = new File(skinDir, "common.css");
				if (commonStyleFile.exists())
					processTemplateFile(commonStyleFile, new File(resDir, "common.css"), globalVariables);
				
				File styleFile = new File(skinDir, "styles/" + style);
				File destFile = new File(resDir, STYLES_FILE);
				// An empty or missing style file means any styles.css left from an earlier make is
				// deleted.
				if (style != null && styleFile.exists() && styleFile.length() > 0)
					processTemplateFile(styleFile, destFile, globalVariables);
				else
					destFile.delete();
			}
			
			// A "res" folder inside the image folder is copied through the album file filter
			// unless it is the output resource folder itself.
			File projectResDir = new File(rootImageDir, "res");
			if (projectResDir.exists() && !projectResDir.equals(resDir))
				IO.copyDirectoryContent(projectResDir, resDir, true, new AlbumFileFilter(this));
		}
		File gifsDir =  new File(skinDir, GIFS_DIR);
		
		// Each output folder gets its own copy of the skin's gifs folder, cleaned first when
		// cleaning applies.
		if (gifsDir.exists()) {
			File outputGifsDir = new File(outputDir, GIFS_DIR);
			cleanIfRequested(outputGifsDir);
			IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
		}
		
		AlbumBeanEvent eventObject = new AlbumBeanEvent(this, folder.getFile(), IO.relativePath(folder.getFile(), rootImageDir.getParentFile()), Msg.get("engine.readingMetadataInfo"), 0, objects.length, processedFiles, totalFiles);
		fireImageProcessingStarted(eventObject);
		
		// First pass - read metadata only:
		Collection<AlbumObject> errorObjects = registerVariables(reallyAllObjects, outputDir);
		allObjects = excludeErrors(allObjects, errorObjects);
		objects = excludeErrors(objects, errorObjects);
		
		// Second pass - process images, make pages etc.:
		eventObject = new AlbumBeanEvent(this, folder.getFile(), IO.relativePath(folder.getFile(), rootImageDir.getParentFile()), Msg.get("engine.makingIndexPages"), 0, objects.length, processedFiles, totalFiles);
		fireImageProcessingStarted(eventObject);

		// With folder entries wanted the index pages list folders as well as files; dirVars is the
		// folder scope that the following steps build on.
		Scope dirVars = makeIndexPages(folder, outputDir, includeDirectories ? allObjects : objects, objects, level);
			
		// Process static webpages once we have a dirVars map and ready link targets
		for (AlbumObject ao : reallyAllObjects) {
			if (ao.getCategory() == Category.webPage) {
				File targetPage = new File(outputDir, IO.baseName(ao.getFile()) + getPageExtension());
                                ao.getVars().setOuter(dirVars);
				processTemplateFile(ao.getFile(), targetPage, ao.getVars());
			}
		}
		
		// setImageLinking stores only the constants themselves, so the identity test matches
		// whenever the mode is "originals".
		if (slideTemplate != null || imageLinking != LINK_ORIGINALS) {
			slidesDir = new File(outputDir, slideDirectory);
			slidesDir.mkdir();
		}
		
		// Runs before the tasks so every object's slide variables (paths from the slides folder,
		// neighbours, page names) are in place when slides are made.
		adjustImageLinks(outputDir, objects);
		
		Counter c = new Counter(0);
		// All tasks share one Counter, so each object index is taken by exactly one task and the
		// work spreads over cpuCores tasks.
		List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
		for (int i=0; i < cpuCores; i++)
			tasks.add(new ImageProcessingTask(c, folder.getFile(), outputDir, objects));
		
		try {
			// invokeAll returns only after every task has ended; get then rethrows the failure of
			// the first failed task in list order.
			List<Future<Object>> results = threadPool.invokeAll(tasks);

			for (Future<Object> result : results)
				result.get();
			
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new OperationAbortedException();
		} catch (ExecutionException ex) {
			Throwable t = ex.getCause();
			if (!(t instanceof OperationAbortedException)) t.printStackTrace(System.err);

			if (t instanceof ElementException)
				throw (ElementException)t;
			else if (t instanceof IOException)
				throw (IOException)t;
			else if (t instanceof OperationAbortedException) {
				throw (OperationAbortedException) t;
			} else if (t instanceof RuntimeException)  {
				throw (RuntimeException) t;
			} else if (t instanceof Error) {
				throw (Error) t;
			} else {
				// Unexpected exception type
				throw new RuntimeException(t);
			}
		}
		
		// Make sure the representing icon is available even if filtered out:
		AlbumObject representing = folder.getRepresentingAlbumObject();
		if (representing != null && representing.getParent() == folder && representing.isDisplayableImage() && !representing.isIncluded()) {
			registerVariables(representing, outputDir, true);
			imageProcessor.processImage(this, representing, outputDir);
		}

		// A child scope, so "imageDirectory" here can hold the folder object and hide the File of
		// the same name in dirVars without changing dirVars.
		Scope dirVars2 = new Scope(dirVars);
		dirVars2.put("imageDirectory", folder);
		// Postprocessing / cleanup
		processBeanShellFile(new File(skinDir, "postdir.bsh"), dirVars2);
		processBeanShellFile(new File(cfg.progDir, "system/postdir.bsh"), dirVars2);

		// Empty thumbnail and slide folders are removed so folders without images leave no empty
		// subfolders.
		removeIfEmpty(new File(outputDir, thumbDirectory));
		removeIfEmpty(new File(outputDir, slideDirectory));

		// Recursively process each sub directory:
		if (subdirs)
			for (AlbumObject ao : allObjects)
				if (ao.isFolder()) {
					File sourceSubDir = ao.getFile();
					File outputSubDir = new File(outputDir, sourceSubDir.getName());
					if (needsToProcessDir(sourceSubDir, outputSubDir))
						makeAlbumForFolder(ao, outputSubDir, level + 1);
				}

		// The folder and its subfolders are written now
		if (albumBeanListeners != null)
			for (Object l : new ArrayList(albumBeanListeners))
				((AlbumBeanListener) l).folderProcessingFinished(folder);
	}

	private boolean needsToProcessDir(File inputDir, File outputDir) throws IOException {
		// If only changed files should be processed, 
		// we need the deepLastModified time in that case
		return !updatedDirsOnly || !outputDir.exists() || deepLastModified(inputDir) >= IO.deepLastModified(outputDir);
	}

	private long deepLastModified(File dir) throws IOException {
		// Starts from the folder's own time and takes the newest time of any file or, recursively,
		// any subfolder in it.
		long lastModified = dir.lastModified();
		
		FileCollection fc = new FileCollection(this, dir);
		AlbumFileFilter ff = new AlbumFileFilter(this);
		// Control files count too, so editing one of them marks the folder as changed.
		ff.setIgnoreControlFiles(false);
		File[] content = fc.listFiles(ff);
		if (content == null) return lastModified;
		for (File file : content) {
			long lm = file.lastModified();
			if (file.isDirectory())
				lm = deepLastModified(file);
			
			if (lm > lastModified)
				lastModified = lm;
		}
		
		return lastModified;
	}

	private static void removeIfEmpty(File dir) throws IOException {
		// Called after processing so folders with no images do not leave empty thumbnail or slide
		// folders.
		if (dir.exists() && dir.listFiles().length == 0)
			dir.delete();
	}

	private AlbumObject[] excludeErrors(AlbumObject[] objects, Collection<AlbumObject> errors) {
		// With no errors the original array is returned; otherwise a copy without the failed
		// objects, in the same order.
		if (errors.isEmpty()) return objects;
		
		LinkedList<AlbumObject> list = new LinkedList<AlbumObject>();
		for (int i=0; i < objects.length; i++) list.addLast(objects[i]);
		list.removeAll(errors);
		
		return list.toArray(new AlbumObject[list.size()]);
	}

	ImageInfo getImageInfo(File file) throws IOException {
		// Returns the ImageInfo after its stream is closed; only values read during check stay
		// available.
		ImageInfo ii = new ImageInfo();							// Get file image data
		FileInputStream fis = new FileInputStream(file);
		try {
			ii.setCollectComments(true);
			ii.setInput(fis);
			ii.setEncoding(textEncoding);
			// An unsupported format throws; the stream is still closed on that path.
			if (!ii.check()) throw new IOException(Msg.get("engine.unsupportedFileFormatError") + file.getName());
		} finally {
			fis.close();
		}
		
		return ii;
	}
	
	/**
	 * Returns the link to the original as a path relative to fromDir, with a leading "./" removed.
	 */
	private String getOriginalPath(AlbumObject ao, File outputDir, File fromDir) throws IOException {
		File file = ao.getFile();
                Scope vars = ao.getVars();

		// A web page's target is its generated page; a copied original or the scaled-linking mode
		// points to the file's name in the output folder; otherwise the source file itself is
		// linked.
		if (ao.getCategory() == Category.webPage)
			file = new File(outputDir, IO.baseName(file) + getPageExtension());
		else if (copyOriginals || (getImageLinking(vars).equals(LINK_SCALED)))
			file = new File(outputDir, file.getName());

		String path = attemptRelativePath(file, fromDir);
		if (path.startsWith("./"))
			path = path.substring(2);

		return path;
	}

	private String attemptRelativePath(File file, File fromDir) {
		// IO.relativePath can only give an absolute path when no relative path exists, for example
		// across file system roots; then a file URI is built instead.
		String rel = IO.relativePath(file, fromDir);
		File relativeFile = new File(rel);
		if (!relativeFile.isAbsolute()) return encode(rel);
		
		// Bare minimum fallback
		String uri = relativeFile.toURI().toString();
		String prefix = "file:";

		int i = prefix.length();
		while (i < uri.length() && uri.charAt(i) == '/') i++;
				
		return prefix + "///" + uri.substring(i);
	}

	/** Returns a map of properties for a specific folder */
	static Map getFolderProperties(File dir) throws IOException {
		// Blank values are removed so they cannot override variables; a folder without the file
		// gets an empty mutable map.
		File mapFile = new File(dir, "meta.properties");
		if (mapFile.exists()) {
			Map props = IO.readMapFile(mapFile);
			// We don't want blank values
			for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry)it.next();
				if (((String)e.getValue()).equals(""))
					it.remove();
			}
			return props;
		}
		return new HashMap();
	}

	/** Given an AlbumObject we want to...
	 * - Make the paths from this object to a thumbnail, a slide, and the original
	 * - Get the File representing the full resolution image or its thumbnail or icon
	 *   For special cases files outside the directory will be returned (e.g. Movie icon thumbnail).
	 * - If metadata and no full resolution image is available the thumbnail is expected to have the metadata
	 *   
	 * These targets should be absolute, so we can copy them to the resource dir, and have the final
	 * relative path calculated from there.
	 */
	private File addImageLinks(AlbumObject ao, File outputDir, File fromDir, boolean inSlides) throws IOException {
		// From a page inside the slides folder every path climbs one level: with "slides" and
		// "hi-res", index pages get "slides/" and "hi-res/", slide pages get "" and "../hi-res/",
		// and fromSlides is "../".
		String toSlides = (inSlides ? "" : slideDirectory+"/");
		String fromSlides = (inSlides ? ".." + "/" : "");
		String toHiRes = (inSlides ? ".." + "/" + hiResDirectory + "/" : hiResDirectory+"/");
		
		File file = ao.getFile();
                Scope vars = ao.getVars();
		// The target name can differ from the source name, e.g. "a.gif" becomes "a.png" (see
		// getTargetName).
		String fileName = encode(getTargetName(file.getName()));
		String closeupPath = null;
		String originalPath = null;
		String hiResPath = null;
		String iconPath = null;
		// Without a resource folder, icons are found in the gifs folder of the page's own output
		// folder.
		String resPath = (resDir != null ? IO.relativePath(resDir, fromDir) : fromSlides+GIFS_DIR);
		File thmFile = IO.thumbFile(file);
		File representingFile; // Used to obtain image metadata

		String imagePath, thumbPath;
		if (file.isDirectory()) {
			// A folder's closeup link opens the subfolder's first page, or its frameset page while
			// frames are active.
			closeupPath = fromSlides + encode(file.getName()) + "/" + getMileNixWeb();
			// Connect thumb with the folder
			representingFile = ao.getRepresentingIconFile(); // Should be null only if all children are hidden
			if (representingFile != null) { 		
				AlbumObject rep = ao.getRepresentingAlbumObject();
				// The representing image may sit deeper in the tree; its folder is made relative
				// to this folder and then placed under this folder's name and the thumbnail
				// folder, e.g. a relative path "b" in folder "a" gives "a/b/thumbs/" plus the
				// prefixed target name.
				final String pathFromRoot = rep.getPathFromRoot();
				
				String path = "";
				String name;
				int slashIndex = pathFromRoot.lastIndexOf('/');
				if (slashIndex == -1) {
					name = pathFromRoot;
				} else {
					path = pathFromRoot.substring(0, slashIndex);
					name = pathFromRoot.substring(slashIndex+1);
				}
				
				path = IO.relativePath(path, ao.getPathFromRoot());
				if (".".equals(path)) path = "";
				path = IO.combinePaths(file.getName(), path);
				path = IO.combinePaths(path, thumbDirectory);
				path = IO.combinePaths(path, thumbnailPrefix + getTargetName(representingFile.getName()));
				
				thumbPath = encode(path);
				imagePath = thumbPath; // Use this as representing image
			}
			else {
				// A folder with no representing image shows the file type icon, copied into the
				// resource folder.
				representingFile = FileFilters.getIconFor(file, this);
				IO.copyFile(representingFile, resDir, false);
				imagePath = resPath+'/'+representingFile.getName();
				thumbPath = iconPath = imagePath;
			}
			
		} else if (!isSupported(file)) {
			// For files that are not supported images, both closeup and original links go to the
			// original.
			closeupPath = originalPath = getOriginalPath(ao, outputDir, fromDir);
			
			// A thumbnail file next to the original, when present, stands in for the image and
			// provides metadata.
			if (thmFile.exists()) {
				representingFile = thmFile;
				thumbPath = fromSlides + thumbDirectory+"/" + thumbnailPrefix + fileName;
				imagePath = toSlides + fileName;
			} else {
				// Map from internal resource to external file
				representingFile = FileFilters.getIconFor(file, this);
				IO.copyFile(representingFile, resDir, false);
				imagePath = resPath+'/'+representingFile.getName();
				thumbPath = iconPath = imagePath;
			}
			
		} else { // File is supported image
			thumbPath = fromSlides + thumbDirectory+"/" + thumbnailPrefix + fileName;

			representingFile = (thmFile.exists() ? thmFile : file);
			String il = getImageLinking(vars);
			
			// A closeup page exists whenever slides are made, or when linking goes through a
			// scaled image to originals or hi-res copies.
			if (slideTemplate != null || 
					il.equals(LINK_ORIGINALS_VIA_SCALED) || il.equals(LINK_HI_RES_VIA_SCALED)) {
				closeupPath = toSlides + IO.baseName(fileName) + pageExtension;
			}
			
			// In originals mode the image link is the original, and without slide pages the
			// closeup link is the original too.
			if (il.equals(LINK_ORIGINALS)) {
				imagePath = getOriginalPath(ao, outputDir, fromDir);
			
				if (slideTemplate == null)
					closeupPath = imagePath;
			} else if (il.equals(LINK_ORIGINALS_VIA_SCALED))  {
				imagePath = toSlides + fileName;
				originalPath = getOriginalPath(ao, outputDir, fromDir);
			} else if (il.equals(LINK_HI_RES_VIA_SCALED)) {
				imagePath = toSlides + fileName;
				hiResPath = toHiRes + fileName;

				// Hi-res links replace the original path unless the skin asks for the true
				// original.
				if (!skinProperties.isTrueOriginalPath())
					originalPath = hiResPath;
			} else {
				imagePath = toSlides + fileName;
				
				if (slideTemplate == null)
					closeupPath = toSlides + fileName;
			}
		}
		
		// The computed links are stored in the object's scope for its templates, replacing those
		// of an earlier call.
		vars.put("thumbPath", thumbPath);
		if (iconPath != null)
			vars.put("iconPath", iconPath);

		vars.put("closeupPath", closeupPath);
		vars.put("imagePath", imagePath);

		// contentPath is the scaled image for supported images and the original for other files.
		if (isSupported(file))
			vars.put("contentPath", imagePath);
		else
			vars.put("contentPath", originalPath);
				
		if (originalPath != null) {
			vars.put("originalPath", originalPath);
		}
		
		if (hiResPath != null)
			vars.put("hiResPath", hiResPath);

		// Also returned, so registerVariables can read the size and format of the file that
		// represents the object.
		vars.put("representingFile", representingFile); // Used to extract metadata
		return representingFile;
	}
	
    /**
     * Fills a global scope with the run's settings, paths, engine objects and texts;
     * prepareMakeAlbum and processBeanShellFile(File) both call it.
     */
    void addGlobals(Map vars) {
		vars.put("generator", "mileNix 10");
		vars.put("generatorUrl", MileNixSite.getGeneratorUrl());
		vars.put("internalVersion", getInternalVersion());

		vars.put("styleFile", STYLES_FILE); // The relative path varies
		vars.put("skin", skin);
		if (style != null)
			vars.put("style", style);

		// Stored as Integers; getImageDim and getThumbDim read them back per object, so a user or
		// skin variable of the same name changes the sizes images are made at.
		vars.put("maxImageWidth", new Integer(imageDim.width));
		vars.put("maxImageHeight", new Integer(imageDim.height));
		vars.put("maxThumbWidth", new Integer(thumbDim.width));
		vars.put("maxThumbHeight", new Integer(thumbDim.height));
		vars.put("rows", new Integer(rows));
		vars.put("cols", new Integer(cols));
		
		vars.put("engine", this);
		// Null when running without a window.
		vars.put("window", MileNixContext.getInstance().getFrame());
		vars.put("context", MileNixContext.getInstance());
		vars.put("licenseManager", getLicenseManager());
		vars.put("excludeBacklinks", excludeBacklinks);
		vars.put("homepageAddress", homepageAddress);
		vars.put("homepageLinkText", homepageLinkText);
		
		if (MileNixContext.getInstance().getFrame() != null)
			vars.put("explorer", MileNixContext.getInstance().getFrame().albumExplorer.explorer);
		
		vars.put("rootFolder", root);
		vars.put("album", album);
		vars.put("application", application);
		vars.put("programDirectory", cfg.progDir.getAbsoluteFile());
		vars.put("skinDirectory", skinDir);
		vars.put("rootImageDirectory", rootImageDir);
		vars.put("rootOutputDirectory", rootOutputDir);
		
		if (resDir != null)
			vars.put("resDirectory", resDir); // May be skipped
		if (srcResDir != null)
			vars.put("skinResDirectory", srcResDir);
		// Stored as text, while page and folder scopes get their own currentDate later.
		vars.put("currentDate", df.format(new Date())); // In text form as compatibility hack

		// When only updated folders are processed, count all files of the album
		int tf = totalFiles;
		if (updatedDirsOnly) {
			try {
				// Update tf
				rootImageDir = new File(directory);
				tf = countFiles(rootImageDir);
			} catch (IOException ex) {
				// Should never happen
			}
		}
		
		// Stays false unless makeAlbum reaches the end of its try block, where it is set to true
		// for the finally scripts.
		vars.put("executedNormally", new Boolean(false)); // Until we prove differently
		vars.put("totalAlbumImages", new Integer(tf));
		vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
		addInternationalTexts(vars);

		// root is null when this runs outside a make; then no album title, description or tags are
		// set.
		if (root != null) {
			AlbumObjectProperties props = root.getProperties();
			String title = (String)props.get("title");
			if (title == null || title.length() == 0)
				title = root.getName();
			
			vars.put("albumTitle", title);
			vars.put("albumDescription", root.getComment());
			if (props.containsKey("tags"))
				vars.put("albumTags", props.get("tags"));
			// Without a valid licence, a stored promotion that was cancelled is removed and saved,
			// and when none remains a new one is fetched; with a valid licence any stored
			// promotion is removed.
			if (!getLicenseManager().isLicenseValid()) {
				String promotion = (String)props.get("promotion");
				if (promotion != null) {
					Set<String> cancelledPromotions = (Set<String>) MileNix.getGlobal("cancelledPromotions");
					if (cancelledPromotions != null && cancelledPromotions.contains(promotion)) {
						props.remove("promotion");
						props.save(true);
						promotion = null;
					}
				}
				
				if (promotion == null) {
					promotion = MileNixSite.getPromotion();
					if (promotion.length() > 0)
						props.put("promotion", promotion);
				}
			}
			else {
				props.remove("promotion");
			}
		}
		
		// Skin variables, then user variables, override anything set above with the same name.
		vars.putAll(skinVariables); // Note that these may include variables which have already been added above
                  // Also note that skinVariables are already parsed for datatypes
		vars.putAll(userVariables); // ...same thing with user variables
		
		  if (!excludeBacklinks)
		      vars.put("creditText", getCreditText().toString());
	}

	@SuppressWarnings("unchecked")
	String readComment(File file, File imageDir, Metadata metadata) {
            String comment = null; 

            if (metadata != null) {
                try {
                    if (metadata.containsDirectory(ExifSubIFDDirectory.class)) {
                        formatter.setDateFormat(df);
                        ExifSubIFDDirectory exifDir = metadata.getDirectory(ExifSubIFDDirectory.class);
                        ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);

                        if (exifUserComment) // Default comes first, overriden if default not found/not required
                            comment = desc.getUserCommentDescription();

                        if (exifImageDescription && !exists(comment)) { // Prefer Image description
                            // A missing IFD0 directory is replaced by an empty one so formatting
                            // yields no text instead of failing.
                            String c = (String) formatter.format(metadata.containsDirectory(ExifIFD0Directory.class) ? metadata.getDirectory(ExifIFD0Directory.class) : new ExifIFD0Directory(), 270); // Equivalent to ImageDescription

                            if (!isCopyright(c))
                                comment = c;
                        }
                    }

                    if (iptcCaption && metadata.containsDirectory(IptcDirectory.class)) {
                        Directory directory = metadata.getDirectory(IptcDirectory.class);
                        // The IPTC caption is read by its tag number.
                        String iptcComment = directory.getString(632);

                        if (exists(iptcComment) && !isCopyright(iptcComment))
                            comment = iptcComment;
                    }
                } catch (MetadataException ex) {
                    // Ignore
                }
            }

            if (this.jpegComment) {
                try {
                    ImageInfo ii = getImageInfo(file);
                    String jpegComment = "";

                    // Several JPEG comments are joined with ", ", e.g. two comments "a" and "b"
                    // give "a, b"; any failure here is ignored.
                    int ncomm = ii.getNumberOfComments();
                    for (int i = 0; i < ncomm; i++) {
                        if (i > 0) {
                            jpegComment += ", ";
                        }
                        jpegComment += ii.getComment(i);
                    }

                    if (exists(jpegComment) && !isCopyright(jpegComment)) {
                        comment = jpegComment;
                    }
                } catch (Throwable t) {
                }
            }

            if (this.textFileComment) {
                File commentFile = new File(imageDir, "comments.properties");
                if (commentFile.exists()) {
                    try {
                        // The entry for the file's name wins over every embedded comment, even
                        // when it is empty.
                        Map<String, String> comments = IO.readMapFile(commentFile);
                        String textFileComment = comments.get(file.getName());
                        if (textFileComment != null) {
                            comment = textFileComment;
                        }
                    } catch (IOException ex1) {
                        // Ignore
                    }
                }
            }

            // Never null: no comment gives an empty string.
            return (comment != null ? comment : "");
	}

	// Just basic text replacement right now.
	private void addInternationalTexts(Map vars) {
		try {
			Locale locale;
			// The skin variable "language" chooses the locale; without it the default locale is
			// used.
			if (skinVariables.containsKey("language"))
				locale = new Locale((String)skinVariables.get("language"), "");
			else
				locale = Locale.getDefault();
			
			SmartResourceBundle texts = null;
			// The skin's texts folder is tried first, then bundles directly in the skin folder;
			// with neither the method leaves the variables unchanged.
			try {
				texts = SmartResourceBundle.getBundle(new File(skinDir,"texts"), "texts", locale);
			} catch (MissingResourceException ex) {
				// Fall back to texts directly in the skin directory
				texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
			}
			
			Iterator it = texts.getKeys().iterator();
			while (it.hasNext()) {
				String k = (String)it.next();
				// Each text is published as "text." plus its key; setVars skips dotted names, so
				// scripts reach them through the "texts" bundle instead.
				vars.put("text." + k, texts.getString(k));
			}
			vars.put("texts", texts); // Slightly redundant, but consistent
			vars.put("text", texts); // For convenience
			
		} catch (MissingResourceException ex) {
			// Ignore if bundle could not be found
		}
	}

	// Filters out comments written by imaging software and cameras
	private static boolean isCopyright(String s) {
		// A text counts as such a stamp when it starts with one of these fixed prefixes;
		// readComment then ignores it.
		if (s.startsWith("ACD Systems Digital Imaging")
				|| s.startsWith("LEAD Technologies")
				|| s.startsWith("AppleMark")
				|| s.startsWith("Intel(R) JPEG Library")
				|| s.startsWith("Created with The GIMP")
				|| s.startsWith("ASCII")
				|| s.startsWith("OLYMPUS DIGITAL CAMERA")
				|| s.startsWith("KONICA MINOLTA")
				|| s.startsWith("File written by Adobe Photoshop")
				) {
			return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private void registerFolderVariables(AlbumObject ao, Scope vars) throws IOException {
		File file = ao.getFile();
		// Folder properties come from meta.properties, without "title", so the folder's own title
		// logic in addAlbumObjectProperties stands.
		Map fp = getFolderProperties(file);
		fp.remove("title"); // Don't allow title to override

		// Backwards support for "descript"		
		String desc = (String)fp.get("descript");
		if (desc != null)
			fp.put("description", desc);
		
		fp.remove("descript");
		
		vars.putAll(fp);
	}

	public void registerVariables(File file, File outputDir) throws IOException {
		// Creates the object with the context's factory and registers it with sizes calculated.
		AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
		AlbumObject ao = factory.createInstance(file);
		registerVariables(ao, outputDir, true);
	}
		
	@SuppressWarnings("unchecked")
	void registerVariables(AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException {
		File file = ao.getFile();
		Scope vars = new Scope(globalVariables); // Create local variables
		// In compatibility mode scopes are also kept by file; the lock is needed because
		// RegisteringTasks call this in parallel.
		if (Config.getConfig().isCompatibilityMode() ||skinProperties.isCompatibilityMode()) {
			synchronized (fileVariables) {
				fileVariables.put(file, vars);
			}
		}
		ao.setVars(vars);
		vars.put("currentObject", ao);
		// "current" is the scope itself and "local" its innermost map, so templates can refer to
		// the object's variables as a whole.
		vars.put("current", vars);
		String pageType;
		// The page type follows the category: folders are "index", web pages "page", everything
		// else "slide".
		switch (ao.getCategory()) {
			case folder: pageType = "index"; break;
			case webPage: pageType = "page"; break;
			default: pageType = "slide"; break;
		}
		
		vars.put("pageType", pageType);
		vars.put("local", vars.getMap());
		vars.put("currentFile", file);
		
		// Register metadata here, so that we don't have to waste time scanning it twice.
		vars.put("comment", ao.getComment());

		// Add file information common to all files
		String fileName = file.getName();

		vars.put("fileName", fileName);
		vars.put("fileDate", new FormattedDate(file.lastModified(), df));
		vars.put("rating", ao.getRating());
		vars.put("flag", ao.getFlag().name());

		if (!ao.isFolder()) {
			vars.put("fileSize", new Long(file.length()));
			vars.put("label", IO.baseName(fileName));

    		FileFilters.FileType ft = FileFilters.getFileType(file);
    		if(ft != null) {
    			vars.put("typeName", ft.name);
    			if(ft.mimeType != null) {
    				vars.put("mimeType", ft.mimeType);
    			}
    		}
		} else {
			vars.put("folder", true);
			vars.put("label", fileName);
		}
		
		// Stored properties and the title go in before metadata, so the image's metadata variables
		// override properties of the same name.
		addAlbumObjectProperties(ao, vars);
                
		// The top folder has no parent and gets no image variables.
		if (ao.getParent() != null) { // Skip for top folder
			// Register image-specific variables
			if (isSupported(file)) {
				if (metaData) {
					try {
						addImageInfo(ao, vars);					
						// Replaces the raw orientation that addImageInfo stored with the value
						// RotationSupport derives.
						vars.put("orientation", RotationSupport.getOrientationAsString(file));
					} catch (MetadataException ex) {
						// Metadata directory not available. This may happen for different reasons, so just ignore it.
						System.err.println(ex);
	                } catch(ArrayIndexOutOfBoundsException ex2) {
	                	System.err.println(ex2);
	                }
				} else {
					try {
						vars.put("orientation", RotationSupport.getOrientationAsString(file));
	                } catch(ArrayIndexOutOfBoundsException ex2) {
	                	System.err.println(ex2);
	                }
				}
			}
			
			// Links are computed from the folder's output folder here; adjustImageLinks later
			// recomputes them from the slides folder.
			File representingFile = addImageLinks(ao, outputDir, outputDir, false);

			FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(representingFile);
			int originalWidth = info.width;
			int originalHeight = info.height;
			vars.put("formatName", info.formatName);
			
			// An image counts as rotated when its orientation is "left" or "right" and it is
			// stored wider than high.
			boolean rotated = false;
			String orientation = (String)vars.get("orientation");
			if (orientation != null && (orientation.equals("left") || orientation.equals("right")) 
				&& originalWidth > originalHeight) {
				rotated = true;
			}
			
			if (LINK_HI_RES_VIA_SCALED.equals(getImageLinking(vars))) {
				// Rotated images get width and height swapped: 4000x3000 in the 2048 box gives
				// 2048x1536, published as hiResWidth 1536 and hiResHeight 2048.
				Dimension dim = calcDimension(originalWidth, originalHeight, hiResDim);
				
				int hiResWidth = (rotated ? dim.height : dim.width);
				int hiResHeight = (rotated ? dim.width : dim.height);
				vars.put("hiResWidth", hiResWidth);
				vars.put("hiResHeight", hiResHeight);
			}
			
		    vars.put("originalWidth", new Integer(originalWidth));
		    vars.put("originalHeight", new Integer(originalHeight));

		    // False only for the root registration in prepareMakeAlbum.
		    if (calculateSizes)
		    	addFilteredImageSizes(ao); 
		}
		
                
		// User variables stored with the object come last and override everything above.
		addUserVariables(ao, vars);
	}

	private void addAlbumObjectProperties(AlbumObject ao, Scope vars) {
		try {
			AlbumObjectProperties props = ao.getProperties();
			File file = ao.getFile();
			// Every stored property becomes a variable, before folder metadata and the title.
			for (String key : props.keySet())
				vars.put(key, props.get(key));

			if (ao.isFolder())
				registerFolderVariables(ao, vars);
                        // A non-blank title is also published as folderTitle or fileTitle;
                        // otherwise the title falls back to the folder name or the file name
                        // without extension.
                        String title = ao.getTitle();
                        vars.put("title", title);
                        if (title != null && title.length() > 0) {
                                vars.put((ao.isFolder() ? "folderTitle" : "fileTitle"), title);
                        } else
                                vars.put("title", (ao.isFolder() ? file.getName() : IO.baseName(file.getName())));
                } catch (Throwable t) {
                        // This can happen for instance because the file cannot be read.
                        // Despite this, we try to continue processing other files.
		}
	}

	private void addUserVariables(AlbumObject ao, Scope vars) {
		AlbumObjectProperties props = ao.getProperties();
		Map userVars = (Map)props.get("userVariables");
		if (userVars != null)
			vars.putAll(userVars);
	}
	
    /**
     * One of cpuCores workers that take object indexes from the shared counter until none remain;
     * failures are printed, reported to listeners and collected, never thrown.
     */
    private class RegisteringTask implements Callable<Collection<AlbumObject>> {
    	private Counter counter;
    	private AlbumObject[] objects;
    	private File outputDir;
    	private Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();
    	
    	public RegisteringTask(Counter c, AlbumObject[] objects, File outputDir) {
    		this.counter = c;
    		this.objects = objects;
    		this.outputDir = outputDir;
    	}

		public Collection<AlbumObject> call() throws Exception {
			
			// next returns each index once over all tasks, so two tasks never register the same
			// object.
			for (int i = counter.next(); i < objects.length; i = counter.next()) {
				AlbumObject ao = objects[i];
				try {
					registerVariables(ao, outputDir, true);
				} catch (Throwable t) {
					t.printStackTrace(System.err);
					errorObjects.add(ao);
                    fireErrorOccured(t, ao);
				}
			}
			
			return errorObjects;
		}
    }
	
    /**
     * Registers all objects in parallel and returns the merged list of objects that failed.
     */
    private Collection<AlbumObject> registerVariables(AlbumObject[] objects, File outputDir) {
    	Collection<AlbumObject> errorObjects = new ArrayList<AlbumObject>();
    	Counter c = new Counter(0);
    	List<Callable<Collection<AlbumObject>>> tasks = new ArrayList<Callable<Collection<AlbumObject>>>();
    	for (int i=0; i < cpuCores; i++)
    		tasks.add(new RegisteringTask(c, objects, outputDir));
    		
    	try {
			List<Future<Collection<AlbumObject>>> results = threadPool.invokeAll(tasks);

			// The results are merged only after invokeAll returns, so every task has finished. An
			// interrupt aborts the build.
			for (Future<Collection<AlbumObject>> result : results)
				errorObjects.addAll(result.get());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new OperationAbortedException();
		} catch (ExecutionException ex) {
			// Unexpected exception was thrown. RuntimeException is expected
			if (ex.getCause() instanceof RuntimeException)
				throw (RuntimeException)ex.getCause();
			
			throw new RuntimeException(ex.getCause());
		}
		return errorObjects;
    }

	public void processBeanShellFile(File f) throws ElementException, IOException {
            // Builds a new global scope and makes it the engine's globals before running the
            // script in it.
            Scope gv = new Scope();
            addGlobals(gv);
            globalVariables = gv;

            processBeanShellFile(f, globalVariables);
	}
	
    void processBeanShellFile(File f, Map vars) throws ElementException, IOException {
		// A missing script file is not an error; it is skipped.
		if (!f.exists()) return;
		
		String content = IO.readTextFile(f);
		
		processExpression(content, vars);
	}
	
    Object processExpression(String expr) throws ElementException {
            // A child scope, so variables the expression sets here do not land in the globals map.
            Scope vars = new Scope(globalVariables);
            return processExpression(expr, vars);
    }

    Object processExpression(String expr, Map vars) throws ElementException {
            // The map's entries are pushed into the shared interpreter first; they stay set there
            // after the call.
            setVars(vars, interpreter);
            return doProcessExpression(expr);
    }

    Object doProcessExpression(String expr) throws ElementException {
            // The more specific BeanShell errors are caught before the general EvalError; an abort
            // thrown by the script passes through unchanged.
            try {
                    return interpreter.eval(expr);
            } catch (ParseException e) {
                    throw new ElementException(e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
            } catch (TargetError e) {
                    
                Throwable t = e.getTarget();
                if (t instanceof OperationAbortedException) {  // Rethrow-it to keep things tidy
                        throw (OperationAbortedException)t;
                }
                    
                // The message holds the script line, the target exception and its stack trace.
                String s = "Exception caused by line " + e.getErrorLineNumber() + ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage();
                StringWriter sw = new StringWriter();
                PrintWriter out = new PrintWriter(sw);
                e.getTarget().printStackTrace(out);
                out.close();
                throw new ElementException(s + "\n\nStack trace:\n" + sw.toString());
            } catch (EvalError e) {
                    throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n" + e.getMessage());
            }
    }
    
        public int countFiles(File dir) throws IOException {
            // Counts files from dir down, with a fresh set of visited folders.
            return countFiles(dir, new LinkedHashSet<File>());
        }

	/** Count the total number of supported image files in all directories. This is used to
	 * get a calculated progress value in the GUI.
	 */
	private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
		int counter = 0;
        	
		// Link files are followed to their target before checking for cycles.
		if (dir instanceof LinkFile)
			dir = ((LinkFile) dir).getTarget();

		// The set holds only the folders on the current path, since each is removed on return; a
		// folder reached twice by different paths is counted twice, while a folder inside its own
		// path throws.
		if (visited.contains(dir))
			throw new CircularFolderReferenceException(dir, visited);
		visited.add(dir);
                
		FileCollection fc = new FileCollection(this, dir);
		File[] filesDirs = fc.listFiles(new AlbumFileFilter(this));
                
        // A null listing counts as an empty folder.
        if (filesDirs == null) {
                    visited.remove(dir);
                    return 0;
                }
        for (int i = 0; i < filesDirs.length; i++) {
            if (filesDirs[i].isDirectory()) {
                        // Subfolders are counted only when subfolders are processed.
                        if (subdirs) counter += countFiles(filesDirs[i], visited);
                } else {
                    counter++;
                }
        }
        visited.remove(dir);
        
        return counter;
	}

	// Assuming a one to one lookup between dirs and outputDirs
	private int countChangedFiles(File inputDir, File outputDir) throws IOException {
		// Like countFiles but only descends into subfolders that needsToProcessDir would process;
		// it assumes each source folder maps to an output folder of the same name.
		return countChangedFiles(inputDir, outputDir, new LinkedHashSet<File>());
	}
	
	private int countChangedFiles(File inputDir, File outputDir, LinkedHashSet<File> visited) throws IOException {
		int counter = 0;
		if (inputDir instanceof LinkFile) inputDir = ((LinkFile)inputDir).getTarget();
		if (visited.contains(inputDir))
			throw new CircularFolderReferenceException(inputDir, visited);
		visited.add(inputDir);

		FileCollection fc = new FileCollection(this, inputDir);
		File[] inputSubFiles = fc.listFiles(new AlbumFileFilter(this));
		
		if (inputSubFiles == null) {
			visited.remove(inputDir);
			return 0;
		}
		
		for (File inputSubFile : inputSubFiles) {
			if (inputSubFile.isDirectory()) {
				File outputSubDir = new File(outputDir, inputSubFile.getName());
				// Files in the current folder are always counted; subfolders only when they will
				// be processed.
				if (subdirs && needsToProcessDir(inputSubFile, outputSubDir))
					counter += countChangedFiles(inputSubFile, outputSubDir, visited);
			}
			else {
				counter++;
			}
		}
		
		visited.remove(inputDir);
		
		return counter;
	}
        
	
	public void init() throws ParameterException, IOException, OperationAbortedException, ElementException {
		// A light prepare: globals and the object tree are set up, but no output folders,
		// templates or thread pool.
		prepareMakeAlbum(false);
	}
	
    public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException {
        // Appended images are not redone, so the make leaves work undone when the image
        // settings changed since the last full make.
        boolean dirty = isAppendImages() && isDirty();
        makeAlbum(true, false);
        return new MakeResult(dirty);
    }

    /**
     * The image settings differ from those of the last full make of the album.
     */
    public boolean isDirty() {
        // Compares the current settings hash with the one stored in the project properties of the
        // image folder; a missing stored hash also counts as dirty.
        Object lastHash = new AlbumObjectProperties(new File(getDirectory())).get("imageSettingsHash");
        return !getImageSettingsHash().equals(lastHash);
    }

    public void smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException {
        // A smart make appends when the settings hash is unchanged and rebuilds every image
        // otherwise.
        makeAlbum(true, true);
    }

    private void makeAlbum(boolean doMake, boolean smart) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException {
                    prepareMakeAlbum(doMake);
		
                    if (doMake) {
                            // Cache md5 of relevant image settings. This hash is stored in the project file and decides whether to do append or not
                            String imageSettingsHash = null;
                            String lastImageSettingsHash = null;
                            AlbumObjectProperties lastProps = null;

                            // The hash is computed and the linking mode saved whenever it is a
                            // smart make or the run does not append; otherwise lastProps stays
                            // null, which is fine because it is then not read before being set
                            // again below.
                            if (smart || !isAppendImages()) {
                                    imageSettingsHash = getImageSettingsHash();
                                    lastProps = root.getProperties();
                                    lastProps.put("imageLinking", getImageLinking());
                                    lastProps.save(true);
                                    lastImageSettingsHash = (String) lastProps.get("imageSettingsHash");

                                    if (smart) {
                                        // An unchanged hash means existing images are still valid,
                                        // so the run appends.
                                        if (!imageSettingsHash.equals(lastImageSettingsHash)) {
                                            setAppendImages(false);
                                        } else {
                                            setAppendImages(true);
                                        }
                                    }
                            }

                            File framesetFile = new File(skinDir, "frameset.htt");
                            // With frameset.htt, the bare index name belongs to the frameset and
                            // the grid pages take the "-frame" name.
                            if (framesetFile.exists()) {
                                    frames = true;
                                    framesetPageName = indexPageName;
                                    indexPageName +="-frame";
                            }

                            if (albumBeanListeners != null)
                                    for (Object l : new ArrayList(albumBeanListeners))
                                            ((AlbumBeanListener) l).albumMakingStarted(isAppendImages());

                            try {
                                    makeAlbumForFolder(root, rootOutputDir, 0);
                                    globalVariables.put("executedNormally", true); // Come here means success
                                    
                                    // The hash is stored only after a full rebuild, because
                                    // appended runs leave older images that may not match it.
                                    if (!isAppendImages()) {

                                        lastProps.put("imageSettingsHash", imageSettingsHash);
                                    }

                                    // Record creation time if not already set
                                    long now = new Date().getTime();
                                    // Properties are fetched again; createdDate is written once,
                                    // lastMadeDate on every successful make.
                                    lastProps = root.getProperties();
                                    if (!lastProps.containsKey("createdDate")) {
                                            lastProps.put("createdDate", now);
                                    }
                                    lastProps.put("lastMadeDate", now);
                                    lastProps.save(true);
                            }
                            finally {
                                    // Runs even on failure, so page names, the closing scripts and
                                    // the run state are restored in every case.
                                    if (frames) {
                                            frames = false;
                                            indexPageName = framesetPageName;
                                            framesetPageName = null;
                                    }

                                    // The closing scripts run after a failure too and can read
                                    // executedNormally to tell the cases apart.
                                    processBeanShellFile(new File(skinDir, "finally.bsh"), globalVariables);
                                    processBeanShellFile(new File(cfg.progDir, "system/finally.bsh"), globalVariables);
                                    
                                    // Clears the run state so nothing from this make is used by
                                    // the next one before it is prepared again.
                                    rootImageDir = null; // Until next run
                                    root = null; // Until next run
                                    currentObjects = null;
                                    
                                    if (threadPool != null)
                                        threadPool.shutdown();
                            }
                    }
	}

    /**
     * Resets the per-run state; with fullPreparation false it stops after the globals, otherwise
     * it also sets up output folders, templates, scripts, the root scope and the thread pool.
     */
    private void prepareMakeAlbum(boolean fullPreparation) throws IllegalArgumentException, IOException, OperationAbortedException, ElementException {
                startTime = System.currentTimeMillis();
                stopwatch.reset();
                stopwatch.start();

		// Null settings abort with an IllegalArgumentException before anything is written.
		myAssert(directory != null, Msg.get("engine.missingDirectoryError"));
		myAssert(outputDirectory != null, Msg.get("engine.missingOutputDirectoryError"));
		myAssert(thumbSize != null, Msg.get("engine.missingThumbSizeError"));
		myAssert(imageSize != null, Msg.get("engine.missingImageSizeError"));

		rootImageDir = new File(directory);
		rootOutputDir = null;

		// Parsed as (directory non-empty) or fullPreparation; a light prepare with no image folder
		// leaves rootOutputDir null.
		if (directory != null && directory.length() > 0 || fullPreparation) {
			if (!rootImageDir.isDirectory()) throw new NotADirectoryException(Msg.get("engine.notADirectoryError"), rootImageDir);

			rootOutputDir = getInterpretedOutputDirectory();
		}

                skinProperties = new SkinProperties(skinDir);
                // In compatibility mode scopes are kept by file. Otherwise any lookup in the map
                // dumps the stack, saves the skin's compatibilityMode as true and aborts the make,
                // so the next make runs in compatibility mode.
                if (Config.getConfig().isCompatibilityMode() || skinProperties.isCompatibilityMode())
                    fileVariables = new PrintSafeHashMap();
                else {
                    fileVariables = new HashMap<File, Scope>() {
                        @Override public Scope get(Object key) {
                            Thread.dumpStack();
                            
                            SkinProperties props = getSkinProperties();
                            props.setProperty("compatibilityMode", "true");
                            try {
                                props.save();
                            } catch (IOException ex) {
                                throw new RuntimeException(ex);
                            }
                            throw new OperationAbortedException(Msg.get("ui.CompatibilityModeError2"));
                        }
                    };
                }
                album = new PrintSafeHashMap();
                // An empty pattern gives the default SimpleDateFormat.
                if (dateFormat != null && !dateFormat.equals(""))
                    df = new SimpleDateFormat(dateFormat);
                else
                    df = new SimpleDateFormat();

                AlbumObjectFactory factory =
                        (searchEngineFriendlyNames
                        ? new SEOAlbumObjectFactory(this)
                        : new AlbumObjectFactory(this));
                factory.setIncludeMissing(false);
                // Builds the whole object tree; objects whose files are missing are not included.
                root = factory.createInstance(rootImageDir); // This call is potentially slow

                // Reinitialize interpreter
                initInterpreter();
                parser = new TemplateParser(this);
                
                globalVariables = new Scope(); // The outermost scope containing globals

                if (!fullPreparation) {
                        addGlobals(globalVariables);
                        return;
                }

		if (!rootOutputDir.exists())
			rootOutputDir.mkdirs();

		srcResDir = new File(skinDir, "res");
		// With a skin "res" folder the output resource folder is cleaned when cleaning applies and
		// not appending, and created otherwise; without it links use per-folder gifs.
		if (srcResDir.exists()) {
            resDir = new File(rootOutputDir, resourceDirectory);
			if (resDir.exists() && cfg.isCleanOutputFiles() && !appendImages) {
				cleanDirectoryTree(resDir);
            } else {
				resDir.mkdir();
            }
        } else {
            resDir = null;
            srcResDir = new File(skinDir, GIFS_DIR);
        }

		processedFiles = 0;
		// The progress total counts only files in folders that will be processed.
		totalFiles = countChangedFiles(rootImageDir, rootOutputDir);
                pageNamer = new StandardPageNamer(this);
                fileNamer = (searchEngineFriendlyNames ? new SEOFileNamer() : new StandardFileNamer());

		// Read templates from skin
		indexTemplate = new Template(IO.readTextFile(new File(skinDir, "index.htt")));
		File slideTemplateFile = new File(skinDir, "slide.htt");
		// No slide template when slides are off or slide.htt is missing or empty.
		if (slides && slideTemplateFile.exists() && slideTemplateFile.length() > 0)
                        slideTemplate = new Template(IO.readTextFile(slideTemplateFile));
                else
                        slideTemplate = null;

                addGlobals(globalVariables);
                // Index pages reset the parser, but templates processed before that, such as
                // common.css, see these globals.
                parser.putAll(globalVariables);

                setUsing(null); // Reset this variable on each run

		// The program's init script runs before the skin's, the reverse of the post-folder order.
		processBeanShellFile(new File(cfg.progDir, "system/init.bsh"), globalVariables);
                processBeanShellFile(new File(skinDir, "init.bsh"), globalVariables);

		// Register variables for the root folder
		registerVariables(root, rootOutputDir, false);

                // The pool exists only after a full prepare; the makers shut it down when they
                // end.
                threadPool = Executors.newFixedThreadPool(cpuCores);
	}
	
    /**
     * Returns the processed embed template for the top folder only: top-level objects are
     * registered, but no pages or images are made.
     */
    String makeEmbedCode() throws IOException, ElementException, ParameterException {
		prepareMakeAlbum(true);
		try {
		// Unlike makeAlbumForFolder, hidden objects are removed before registering.
		AlbumObject[] allObjects = excludeHidden(toArray(root.getChildren()));
		AlbumObject[] objects = excludeFolders(allObjects);
		
		if (!subdirs && !includeDirectories)
			allObjects = objects;
		
		Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);
		allObjects = excludeErrors(allObjects, errorObjects);
		objects = excludeErrors(objects, errorObjects);
		currentObjects = allObjects;
		
		// The directory level contract is that any state variables set here will not be 
		// visible at the top level
		Scope embedVars = new Scope(globalVariables);
		embedVars.put("albumWidth", albumWidth);
		embedVars.put("albumHeight", albumHeight);
		embedVars.put("albumURL", IO.urlEncode(calculateAlbumURL()));
		embedVars.put("files", toFileArray(allObjects));
		embedVars.put("totalImages", new Integer(objects.length));
		embedVars.put("currentDate", df.format(new Date()));

		parser.reset();
		parser.putAll(embedVars);

		File embedFile = new File(skinDir, "embed.htt");
		// The skin's embed template wins over the program's.
		if (!embedFile.exists())
			embedFile = new File(cfg.progDir, "system/embed.htt");
		
		return processTemplate(IO.readTextFile(embedFile));
		} finally {
			if (threadPool != null)
				threadPool.shutdown();
		}
    }

        private String calculateAlbumURL() throws IOException {
            AlbumObjectProperties props = root.getProperties();
            // Once the album was published, the stored album URL is returned without connecting; a
            // missing URL then means an IOException.
            if (props.containsKey("firstPublishedDate")) { // Makes embed code much faster to generate
                    String albumURL = (String)props.get("albumURL");
                    if (albumURL == null) throw new IOException("Album not yet uploaded");
                    
                    return albumURL;
            }
            
            // This is potentially VERY time costly
            UploadBean uploadBean = null;
            try {
                // The named account is used, else the first account; with no account at all the
                // album counts as not uploaded.
                AccountProfile ap = AccountManager.getInstance().findAccountByName(getAccountProfileName());
                if (ap == null) // Use first account as fallback
                    ap = AccountManager.getInstance().getFirstMyjalbumAccount();
                
                if (ap == null) throw new IOException("Album not yet uploaded"); // There are no accounts at all
                
                uploadBean = new UploadBean();
                uploadBean.setAccountProperties(ap);
                uploadBean.connect();
                UploadBean.PathFinder pathFinder = uploadBean.getPathFinder(ap, this);

                String url = pathFinder.getResolvedAlbumURL();

                if (url == null) throw new IOException("Album not yet uploaded");
                return url;
            } catch (RemoteFSException ex) {
                // Various individual problems like connection failed
                throw new IOException(ex);
            } finally {
                // The connection is closed even when resolving the URL fails.
                if (uploadBean != null)
                    uploadBean.disconnect();
            }
        }
	
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// As an ImageObserver, returning false says the image is complete once ALLBITS is set;
		// otherwise more updates are wanted.
		if ((infoflags & ImageObserver.ALLBITS) != 0)
			return false;

		return true;
	}
	
    @SuppressWarnings("unchecked")
    private Scope makeIndexPages(AlbumObject folder, File outputDir, AlbumObject[] allObjects, AlbumObject[] objects, final int level) throws IOException, ElementException {
                // Hidden objects are not shown on index pages, although their images were
                // registered.
                allObjects = excludeHidden(allObjects);
                
		File imageDir = folder.getFile();
		currentObjects = allObjects;
			
		int totalIndexes;
		// Objects per page is rows times columns; rows 0 means 999 rows.
		imagesPerIndex = rows * cols;
		
		if (rows == 0) imagesPerIndex = MAX_ROWS * cols; // This is a magic number to avoid large loops
		
		// Rounded up with at least one page: 25 objects at 4x6 give 2 pages, the second holding 1;
		// an empty folder still gets one empty page.
		totalIndexes = (int) Math.ceil((double)allObjects.length / imagesPerIndex); // Must be rounded up to nearest integer
		if (totalIndexes == 0) totalIndexes = 1;

		// The directory level contract is that any state variables set here will not be 
		// visible at the top level
                Scope dirVars;
                // Folder variables live in a child of the globals so they are seen by this
                // folder's pages but not by the parent or subfolders.
                dirVars = new Scope(globalVariables);
                dirVars.put("level", new Integer(level));
                
                // Add current folder metadata to dirVars. That way they become available to index
                // but are not visible to parent or subdirectories:
		addAlbumObjectProperties(folder, dirVars);
		
		dirVars.put("imageDirectory", imageDir);
		dirVars.put("currentFolder", folder);
                dirVars.put("currentObject", folder);
		dirVars.put("parentImageDirectory", folder.getParent() != null ? folder.getParent() : null);
		dirVars.put("outputDirectory", outputDir);
		dirVars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
		dirVars.put("lastIndexPage", encode(pageNamer.getIndexName(imageDir, totalIndexes - 1)));
		dirVars.put("files", toFileArray(allObjects));
		dirVars.put("currentObjects", currentObjects);
		dirVars.put("fileVariables", fileVariables);

		// totalImages counts the files of the folder, not folders, pages or the paging grid.
		dirVars.put("totalImages", new Integer(objects.length));
		dirVars.put("currentDate", df.format(new Date()));
		dirVars.put("pageType", "index");
		
		// This is the link that goes up one directory:
		// Contract is to get passed name if present or valid index page name(0)

		if (folder.getParent() != null && !frames) {
            String name = (String)folder.getVars().get("indexPage");
            if (name == null)
				name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
			
			dirVars.put("parentIndexPage", "../" + name);
		} else if (homepageAddress.length() > 0)
			dirVars.put("parentIndexPage", homepageAddress);
		else {
                        String parentWeb = getExistingWeb(outputDir.getParentFile()); // May be null
                        if (parentWeb != null)
                                dirVars.put("parentIndexPage", "../" + parentWeb);
                }

		// Relative path from this output folder back to the album root, e.g. "../.." two levels
		// down.
		String rootPath = IO.relativePath(rootOutputDir, outputDir);

		dirVars.put("rootPath", rootPath);
		dirVars.put("resPath", (resDir != null ? IO.relativePath(resDir, outputDir) : GIFS_DIR));
		dirVars.put("stylePath", (resDir != null ? IO.relativePath(resDir, outputDir)+'/'+STYLES_FILE : STYLES_FILE));

		// Without a resource folder each output folder gets its own processed style sheet.
		if (resDir == null) {
			File styleFile = new File(skinDir, "styles/" + style);
			if (style != null && styleFile.exists())
				processTemplateFile(styleFile, new File(outputDir, STYLES_FILE), dirVars);
		}
		
		File framesetFile = new File(skinDir, "frameset.htt");
		// With frames, each folder also gets its frameset page under the bare index name.
		if (framesetFile.exists())
			processTemplateFile(framesetFile, new File(outputDir, framesetPageName + pageExtension), dirVars);

	// Make index loop here:
		for (indexNum = 0; indexNum < totalIndexes; indexNum++) {
			// Each page has its own child of the folder scope for paging variables.
			indexVariables = new Scope(dirVars);
			indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir, indexNum)));
                        
			// The number of images on *this* page, total amount at *this* directory level: allObjects.length, total images: objects.length
			// The maximum possible is imagesPerIndex
			indexImageCount = Math.min(imagesPerIndex, allObjects.length - indexNum * imagesPerIndex);
			indexVariables.put("indexImageCount", new Integer(indexImageCount));
			// Rounded up: 7 objects in 6 columns make 2 rows.
			currentRows = (int)Math.ceil((double)indexImageCount / cols);
			indexVariables.put("currentRows", new Integer(currentRows));
			
			// Paging variables are set only when there is more than one page.
			if (totalIndexes > 1) {
				indexVariables.put("indexNum", new Integer(indexNum + 1));
				indexVariables.put("totalIndexes", new Integer(totalIndexes));

				if (indexNum > 0)
					indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum - 1)));
				if (indexNum < totalIndexes - 1)
					indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum + 1)));	
			}
                        
		// Prepare image details from here on ....
			for (int i = indexNum * imagesPerIndex; i < allObjects.length && i < imagesPerIndex * (indexNum + 1); i++) {
                            Scope locals = allObjects[i].getVars();
                            locals.setOuter(indexVariables);
                            locals.put("imageNum", new Integer(i + 1));
                            if (i > 0) 
                                    locals.put("previous", allObjects[i - 1].getVars());
                            if (i < allObjects.length - 1)
                                    locals.put("next", allObjects[i + 1].getVars());
			}

			// The template text is resolved against the page scope first, then the parser fills in
			// its elements.
			String template = indexTemplate.toString(indexVariables);

			parser.reset(); // Make sure nothing lingers...
			parser.putAll(indexVariables);
		// Traverse this index page, substituting the loop markup with the actual content	
			String indexContent = parser.parseElements(template);
			
			if (suppressIEWarnings)
				indexContent = injectSuppressWarningsCode(indexContent);
			
			if (mediaRSS)
				indexContent = injectMediaRssCode(indexContent, false);
			
			if (widgetInjection
                            && skinProperties.isAutoWidgetInjection())
				indexContent = injectWidgetCode(indexContent, "index", rootPath);
			
			File f = new File(outputDir, pageNamer.getIndexName(imageDir, indexNum));
			
			// Written only when changed.
			IO.writeChangedTextFile(indexContent, f, writeUTF8 ? "UTF-8" : textEncoding);
			
			// The feed is rewritten for each page of the folder; because the feed variables go
			// into dirVars, pages after the first and the folder's static pages can read them too.
			if (mediaRSS) {
				File mediaRSSFile = new File(skinDir, mediaRSSPath);
				if (!mediaRSSFile.exists())
					mediaRSSFile = new File(cfg.progDir, "system/"+mediaRSSPath);
				
				if (mediaRSSFile.exists()) {
					dirVars.put("mediarssPath", mediaRSSPath);
					dirVars.put("mediarssDate", mediaRssDf.format(new Date()));
					processTemplateFile(mediaRSSFile, new File(outputDir, mediaRSSPath), dirVars, "UTF-8");
				}
			}
			else
				new File(outputDir, mediaRSSPath).delete();

		}
                
		return dirVars;
	}

	/**
	 * Inserts a fixed marker comment and a CRLF right before the first "<head>" in lower or upper
	 * case, e.g. "<html><head>" gets it at index 6; mixed case or no head tag leaves the text
	 * unchanged.
	 */
	private String injectSuppressWarningsCode(String template) {
		final String injectCode = "<!-- saved from url=(0014)about:internet -->";

		int i1 = template.indexOf("<head>");
		int i2 = template.indexOf("<HEAD>");
		
		// A missing tag is mapped to MAX_VALUE so min picks the one that exists.
		if (i1 < 0) i1 = Integer.MAX_VALUE;
		if (i2 < 0) i2 = Integer.MAX_VALUE;
		
		int headIndex = Math.min(i1,  i2);
		if (headIndex < Integer.MAX_VALUE) {
			String firstPart = template.substring(0, headIndex);
			String lastPart = template.substring(headIndex);

			template = firstPart + injectCode + "\r\n" + lastPart;
		}
		
		return template;
	}

private String injectMediaRssCode(String template, boolean slide) {
    // Slide pages sit one folder deeper, so their link starts with "../".
    String path = (slide ? "../" : "");
    path = path.concat(mediaRSSPath);
    // The link element closes with "/>" in XHTML documents and ">" otherwise.
    final String injectCode = "<link rel=\"alternate\" href=\"" + path + "\" type=\"application/rss+xml\"" + (isXHTML(template) ? "/>" : ">");
    
    // Inserted before the first closing head tag in lower or upper case; without one the page
    // stays as it is.
    int i1 = template.indexOf("</head>");
    int i2 = template.indexOf("</HEAD>");
    
    if (i1 < 0) i1 = Integer.MAX_VALUE;
    if (i2 < 0) i2 = Integer.MAX_VALUE;
    
    int headIndex = Math.min(i1,  i2);
    if (headIndex < Integer.MAX_VALUE) {
        String firstPart = template.substring(0, headIndex);
        String lastPart = template.substring(headIndex);
        
        template = firstPart + injectCode + "\r\n" + lastPart;
    }
    
    return template;
}

	private String injectWidgetCode(String template, String pageType, String rootPath) {
		final String injectCode = getWidgetInjectionCode(pageType, rootPath);
		
		// Try to inject the code into the very last body tag:		
		int i1 = template.lastIndexOf("</body>");
		int i2 = template.lastIndexOf("</BODY>");
		
		int bodyIndex = Math.max(i1,  i2);
		if (bodyIndex > 0) {
			String firstPart = template.substring(0, bodyIndex);
			String lastPart = template.substring(bodyIndex);

			template = firstPart + injectCode + "\r\n" + lastPart;
		}
		
		return template;
	}
	
	/**
	 * Returns a container div and a script that sets page facts as globals and then loads a remote
	 * loader script into the div.
	 */
	public String getWidgetInjectionCode(String pageType, String rootPath) {
		StringBuilder inj = new StringBuilder();
		
		inj.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
		inj.append("<script type=\"text/javascript\" charset=\"utf-8\"><!--//--><![CDATA[//><!--\n");
		inj.append("_jaSkin = \"");
		inj.append(skin);
		inj.append("\";\n");
		inj.append("_jaStyle = \"");
		inj.append(style);
		inj.append("\";\n");
		inj.append("_jaVersion = \"");
		inj.append(getInternalVersion());
		inj.append("\";\n");
		inj.append("_jaGeneratorType = \"");
		inj.append(System.getProperty("generatorType", "desktop"));
		inj.append("\";\n");
		inj.append("_jaLanguage = \"");
		inj.append(Config.getConfig().getInterpretedLanguage());
		inj.append("\";\n");
		inj.append("_jaPageType = \"");
		inj.append(pageType);
		inj.append("\";\n");
		inj.append("_jaRootPath = \"");
		inj.append(rootPath);
		inj.append("\";\n");
		
		// Reads the field directly, so getLicenseManager must have run before, as addGlobals does
		// during a make; a user id of -1 means no user, and the generated GUID is written instead.
		if (licenseManager.getUserId() != -1) {
			inj.append("_jaUserId = \"");
			inj.append(licenseManager.getUserId());
			inj.append("\";\n");
		}
		else {
			inj.append("_jaGuid = \"");
			inj.append(MileNix.getGUID());
			inj.append("\";\n");
		}
		
		inj.append("var script = document.createElement(\"script\");\n");
		inj.append("script.type = \"text/javascript\";\n");
		inj.append("script.src = \"http://widgets.example/widgetapi/load.js\";\n");
		inj.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
		inj.append("//--><!]]></script>\n");
		
		return inj.toString();
	
	}
	
	/**
	 * Without a doctype any "/>" counts as XHTML; with one, only its text up to the first ">" is
	 * searched for "XHTML".
	 */
	private static boolean isXHTML(String doc) {
		int doctypeIndex = doc.indexOf("<!DOCTYPE");
		if (doctypeIndex == -1) return doc.contains("/>"); // Just a convenience check
		
		int endTagIndex = doc.indexOf('>', doctypeIndex);
		if (endTagIndex == -1) return false;
		
		return (doc.substring(doctypeIndex, endTagIndex).toUpperCase().indexOf("XHTML") > 0);
	}

	static Dimension getThumbDim(Scope locals) {
		// interpretDataType lets these variables arrive as text, e.g. "800" becomes 800, from user
		// or skin settings.
		return new Dimension(((Integer)interpretDataType(locals.get("maxThumbWidth"))).intValue(), ((Integer)interpretDataType(locals.get("maxThumbHeight"))).intValue());
	}
	
	static Dimension getImageDim(Scope locals) {
		return new Dimension(((Integer)interpretDataType(locals.get("maxImageWidth"))).intValue(), ((Integer)interpretDataType(locals.get("maxImageHeight"))).intValue());
	}

	/**
	 * Computes the sizes processImage will produce, without decoding the image, by running the
	 * same stages: object and album filters around scaling for the closeup, then stages 4 and 5
	 * for the thumbnail.
	 */
	private void addFilteredImageSizes(AlbumObject ao) throws IOException {
		// hasIcon ends true only for non-displayable objects with neither a thumbnail file nor a
		// representing icon; those keep their raw size.
		boolean hasIcon = !ao.isDisplayableImage();
		File repFile = IO.thumbFile(ao.getFile());
                Scope vars = ao.getVars();
		
		if (repFile.exists())
			hasIcon = false;
		repFile = ao.getRepresentingIconFile();
		if (repFile != null) // A temporary workaround
			hasIcon = false; // Didn't remove the above line in order to spot flaws in this logic
		
		int originalWidth = ((Integer)vars.get("originalWidth"));
		int originalHeight = ((Integer)vars.get("originalHeight"));
		
		String orientation = (String)vars.get("orientation");
		if (orientation == null && repFile != null)
			orientation = RotationSupport.getOrientationAsString(repFile);
		
		Dimension newDim;
		// A rotated landscape image is treated as portrait, e.g. 4000x3000 turned left becomes
		// 3000x4000.
		if (orientation != null && (orientation.equals("left") || orientation.equals("right")) && originalWidth > originalHeight)
			newDim = new Dimension(originalHeight, originalWidth);
		else
			newDim = new Dimension(originalWidth, originalHeight);
		
		Dimension closeupDim = newDim;
		
		FilterList stack = (FilterList)ao.getProperties().get("filterList");
		FilterRenderer filterRenderer = null;
		if (stack != null) {
			filterRenderer = new FilterRenderer();
			filterRenderer.setFilterList(stack);
		}
		
		Dimension maxImageDim = getImageDim(vars);
		Dimension maxThumbDim = getThumbDim(vars);
		// In originals mode the image is shown at its original size; otherwise stages 1 to 3 are
		// applied around the fit to maxImageDim.
		if (!getImageLinking(vars).equals(LINK_ORIGINALS)) {
			if (!hasIcon) {
				newDim = getFilteredSize(filterRenderer, newDim, vars, 1);
				// With no filters, 4000x3000 in 640x480 gives 640x480 as both the scaled and
				// closeup size.
				newDim = closeupDim = calcDimension(newDim.width, newDim.height, maxImageDim);
				newDim = getFilteredSize(filterRenderer, newDim, vars, 2);
				closeupDim = getFilteredSize(filterRenderer, newDim, vars, 3);
			}
			vars.put("imageWidth", new Integer(closeupDim.width));
			vars.put("imageHeight", new Integer(closeupDim.height));
		}
		else {
			vars.put("imageWidth", new Integer(originalWidth));
			vars.put("imageHeight", new Integer(originalHeight));
		}
		
		// The thumbnail starts from the stage-2 size, not the closeup: 640x480 in 124x124 gives
		// 124x93.
		Dimension thumbDim = calcDimension(newDim.width, newDim.height, maxThumbDim);
		if (!hasIcon) {
			newDim = getFilteredSize(filterRenderer, newDim, vars, 4);
			thumbDim = calcDimension(newDim.width, newDim.height, maxThumbDim);
			thumbDim = getFilteredSize(filterRenderer, thumbDim, vars, 5);
		}
		
		vars.put("thumbWidth", new Integer(thumbDim.width));
		vars.put("thumbHeight", new Integer(thumbDim.height));
	}
	
	/**
	 * Adds a "$key" replacement with the value's text for each entry; null values and maps are
	 * skipped.
	 */
	static Replacer fillReplacer(Replacer replacer, Map variables) {
		Iterator it = variables.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			if (e.getValue() != null && !(e.getValue() instanceof Map)) // No maps -- otherwise results in: Can't use a Map or Collection as a source
				replacer.add("$"+(String)e.getKey(), e.getValue().toString());
		}
		
		return replacer;
	}
	
	// Precondition: This index exists!
	private String getMileNixWeb() {
		// The frameset name is returned while frames are active, else the index name, followed by
		// the page extension.
		return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
	}
	
	private String getExistingWeb(File dir) {
            // The album's own page name is tried first, then common index names, in this order.
            String[] indexFiles = { getMileNixWeb(), "index.htm", "index.html", "index.jsp", "index.asp", "index.php3" };
            for (int i=0; i<indexFiles.length; i++) {
                File test = new File(dir, indexFiles[i]);

                if (test.exists())
                    return indexFiles[i];
            }
            return null;
	}
	
	
	/** Formats an image file (be it web or local file system file) to the target file name format.
	 * This may be a different file type depending on image type (.jpg or .png).
	 * No other parts of the album logic need to duplicate this information.
	 */
	public static String jpegName(String name) {
                // Static route to the target name of the engine registered in the shared context.
                return MileNixContext.getInstance().getEngine().getTargetName(name);
	}
	
	/** Formats an image file (be it web or local file system file) to the target file name format.
	 * This may be a different file type depending on image type (.jpg or .png).
	 * No other parts of the album logic need to duplicate this information.
	 */
	public String getTargetName(String name) {
		// Examples: "a" and "a.JPG" stay; "a.png" stays unless JPEG writing is forced, then
		// "a.jpg"; "a.gif" becomes "a.png"; "a.tif" becomes "a.jpg".
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex == -1) return name;
		String ext = name.substring(dotIndex + 1).toLowerCase();
		
		if (ext.equals("jpg") || ext.equals("jpeg"))
			return name;
		
		if (forceJPEGWriting) 
			return name.substring(0, dotIndex) + ".jpg";
		
		if (ext.equals("png")) return name;
		
		if (ext.equals("gif"))	return name.substring(0, dotIndex) + ".png";

		return name.substring(0, dotIndex) + ".jpg";
					
	}
	
	static File[] toFileArray(AlbumObject[] objects) {
		// A null array gives null.
		if (objects == null) return null;
		
		File[] files = new File[objects.length];
		for (int i=0; i < objects.length; i++)
			files[i] = objects[i].getFile();
		
		return files;
	}
	
	/**
	 * With slide pages, recomputes each object's links from the slides folder and sets slide
	 * navigation; without slides the links from the index stay.
	 */
	private void adjustImageLinks(File outputDir, AlbumObject[] objects) throws IOException {
		if (slideTemplate != null) { // We might end up doing this twice for each path...
			
			File slidesDir = new File(outputDir, slideDirectory);
			// Without a resource folder slide pages reach the gifs and style sheet of the folder
			// above.
			String resPath = (resDir != null ? IO.relativePath(resDir, slidesDir) : "../"+GIFS_DIR);
			String stylePath = (resDir != null ? IO.relativePath(resDir, slidesDir) + '/'+STYLES_FILE : "../"+STYLES_FILE);
			
			File[] files = toFileArray(objects);
			for (int i = 0; i < objects.length; i++) {
				Scope locals = objects[i].getVars();
				locals.put("resPath", resPath);
				locals.put("stylePath", stylePath);
				addImageLinks(objects[i], outputDir, new File(outputDir, slideDirectory), true);
				
				locals.put("files", files);
				locals.put("currentObjects", objects);
				// objects holds only files here, so slide neighbours skip folders; this overrides
				// the previous and next that makeIndexPages set from the list with folders.
				if (i > 0) 
					locals.put("previous", objects[i - 1].getVars());
				
				if (i < objects.length - 1)
					locals.put("next", objects[i + 1].getVars());
				
				locals.put("imageNum", new Integer(i + 1));
				locals.put("totalImages", new Integer(objects.length));
				
				if (i > 0)
					locals.put("previousPage", encode(pageNamer.getSlideName(objects[i - 1].getFile())));
				
				locals.put("currentPage", encode(pageNamer.getSlideName(objects[i].getFile())));
				if (i < objects.length - 1)
					locals.put("nextPage", encode(pageNamer.getSlideName(objects[i + 1].getFile())));
				
				locals.put("firstPage", encode(pageNamer.getSlideName(objects[0].getFile())));
				locals.put("lastPage", encode(pageNamer.getSlideName(objects[objects.length - 1].getFile())));
			}
		}
	}

	private static boolean isDirty(File dest, AlbumObject source) {
		// An output is stale when it is missing or older than its source.
		if (!dest.exists()) return true;
		
                return source.getLastModified() > dest.lastModified();
	}

	private synchronized int nextProcessedFile() {
		// Synchronized because several tasks finish images at the same time; returns the new
		// count.
		return ++processedFiles;
	}

        /**
         * Default image work: per folder, each task takes object indexes from the shared counter
         * and writes the slide page, the copied original, scaled and hi-res images and the
         * thumbnail.
         */
        class StandardImageProcessor implements ImageProcessor {
    public void processImages(AlbumBean engine, Counter c, File dir, File outputDir, AlbumObject[] objects) throws IOException, OperationAbortedException, ElementException {
        File thumbsDir = new File(outputDir, thumbDirectory);
        thumbsDir.mkdir();
        File hiResDir = new File(outputDir, hiResDirectory);
        // The hi-res folder is kept only in hi-res linking mode and deleted otherwise, so hi-res
        // images from an earlier mode do not linger.
        if (LINK_HI_RES_VIA_SCALED.equals(getImageLinking()))
            hiResDir.mkdir();
        else if (hiResDir.exists())
            IO.deleteDir(hiResDir);
        
        // Slide pages use this path from the thumbnail folder, which has the same depth as the
        // slides folder.
        String rootPath = IO.relativePath(rootOutputDir, thumbsDir);
                for (int i=c.next(); i < objects.length; i = c.next()) {
                        AlbumObject ao = objects[i];
                    if (slideTemplate != null) 
                        makeSlide(ao, rootPath);
        
                    // Progress event
                    AlbumBeanEvent eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(), i + 1, objects.length, processedFiles, totalFiles);
                    // A listener can abort by marking the event; the check follows the image work,
                    // and a second one follows the finished event.
                    AlbumBean.this.fireImageProcessingStarted(eventObject);

                    processImage(engine, ao, outputDir);		

                    if (eventObject.isAborted()) throw new OperationAbortedException();

                    eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(), i + 1, objects.length, nextProcessedFile(), totalFiles);
                    AlbumBean.this.fireImageProcessingFinished(eventObject);
                    if (eventObject.isAborted()) throw new OperationAbortedException();
                }
    }
    
    /**
     * Writes the outputs of one object; failures in image work are reported to listeners rather
     * than thrown, so one bad image does not stop the folder.
     */
    public void processImage(AlbumBean engine, AlbumObject ao, File outputDir) throws IOException {
        File thumbsDir = new File(outputDir, thumbDirectory);
        File hiResDir = new File(outputDir, hiResDirectory);
        Scope locals = ao.getVars();
        Dimension imageDim = getImageDim(locals);
        Dimension thumbDim = getThumbDim(locals);
        String il = getImageLinking(locals);
        
        // The original is copied only for included non-page objects outside the output folder: in
        // an originals mode when copying is on, or in a scaled mode when the file is not a
        // supported image.
        if (ao.isIncluded() // Images excluded by default will stay so
                && !outputDir.equals(ao.getFile().getParentFile()) // Don't copy files to itself...
                && ao.getCategory() != Category.webPage
                && (
                    (copyOriginals && (il.equals(LINK_ORIGINALS)
                            || il.equals(LINK_ORIGINALS_VIA_SCALED))
                    )
                    || ((il.equals(LINK_SCALED) || il.equals(LINK_HI_RES_VIA_SCALED)) && !isSupported(ao))
                )
        ) // Only copy images that are supposed to be inside the album root directory
        {
            IO.copyFile(ao.getFile(), outputDir, !appendImages);
        }

        // Remaining work:
        File file = ao.getFile();
        File repFile = IO.thumbFile(file);
        String category = FileFilters.getFileCategory(file);
        boolean mediaFile = "Media file".equals(category) || "Flash Video".equals(category);

        // A thumbnail file next to the original becomes the source image, e.g. for videos.
        if (repFile.exists())
                file = repFile;

        if (repFile.exists() || isSupported(ao)) {
                File thumbFile = new File(thumbsDir, thumbnailPrefix + getTargetName(ao.getName()));
                File scaledFile = new File(slidesDir, closeupPrefix + getTargetName(ao.getName()));
                File hiResFile = new File(hiResDir, getTargetName(ao.getName()));
                try {
                    FilterList stack = (FilterList)ao.getProperties().get("filterList");
                    FilterRenderer filterRenderer = null;
                    if (stack != null) {
                        filterRenderer = new FilterRenderer();
                        filterRenderer.setFilterList(stack);
                    }
                    
                    BufferedImage original, finalImage;
                    // Images are redone unless appending; when appending, only when the thumbnail,
                    // scaled or hi-res output is stale.
                    if (!appendImages || 
                            (makeThumbs && isDirty(thumbFile, ao)) || 
                            (!il.equals(LINK_ORIGINALS) && isDirty(scaledFile, ao)) ||
                            (il.equals(LINK_HI_RES_VIA_SCALED) && isDirty(hiResFile, ao))) {
                        
                        int subsampling = 1;
                        // Any method but smooth may load a subsampled image sized for the hi-res
                        // or scaled box.
                        if (!scalingMethod.equals(SCALE_SMOOTH)) {
                            Dimension dim = (LINK_HI_RES_VIA_SCALED.equals(il) ? hiResDim : imageDim); // hiResDim is used if this setting active
                            subsampling = FileFilters.calculateSubsamplingByScale(file, dim);
                        }
                        
                        if (_useScaledImagesAsOriginals && scaledFile.exists()) // Hack - not documented, but useful
                            // This feature may cause artifacts in JPEG to be amplified
                            original = FileFilters.loadImage(scaledFile);
                        else // Act as normal
                            original = FileFilters.loadImage(file, subsampling);

                        // Only landscape images are turned, because the orientation tag is applied
                        // to images stored wider than high.
                        if (original.getWidth() > original.getHeight()) // Rotation requires landscape image
                            original = RotationSupport.adjustOrientation(original, (String)locals.get("orientation"));

                        boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;

                        if (!il.equals(LINK_ORIGINALS) && ao.isIncluded()) {
                            String ext = IO.extensionOf(file).toLowerCase();
                            
                            // Do an even more careful image format check and recycle the finished image if possible
                            if ( (!"jpeg".equals(ext) && !"jpg".equals(ext)) 
                                    || original.getWidth() > imageDim.width 
                                    || original.getHeight() > imageDim.height 
                                    || (stack != null && stack.getPosition() != 0) 
                                    || (AlbumBean.this.filters.size() != 0) 
                                    || !"normal".equals(locals.get("orientation"))
                                    ) // Not all cases covered, but should do okay.
                            {
                                // The hi-res copy is made from the unfiltered original without
                                // sharpening, before any filter runs.
                                if (LINK_HI_RES_VIA_SCALED.equals(il) && isDirty(hiResFile, ao)) {
                                    // Filters are not applied to hi-res images
                                    if (!hiResFile.equals(file)) { // Must not happen, but just in case
                                        BufferedImage bi = scaleToFit(original, hiResDim, getScalingMethod(), 0);
                                        byte[] bytes = FileFilters.saveImage(bi, writeXmpToJPEG ? null : hiResFile, IO.extensionOf(hiResFile), AlbumBean.this, null);
                                        bi.flush();
                                        if (writeXmpToJPEG)
                                            ao.getXmpManager().save(bytes, hiResFile);
                                    }
                                }


                                // The stage-2 image replaces the original, so the thumbnail below
                                // is made from it and not from the full-size image.
                                BufferedImage bi = processFilters(filterRenderer, original, locals, 1);
                                bi = scaleToFit(bi, imageDim, getScalingMethod());
                                bi = processFilters(filterRenderer, bi, locals, 2);
                                original.flush();
                                original = bi;

                                // Stage 3 changes only the scaled image: processFilters copies the
                                // image before the first stage-3 filter.
                                finalImage = processFilters(filterRenderer, bi, locals, 3); 

                                if (AlbumBean.this.superimposeFilmIcon && repFile.exists() && mediaFile) {
                                    // The film icon must not be drawn on the image the thumbnail
                                    // is made from, so a copy is taken when stage 3 returned the
                                    // same image.
                                    if (finalImage == bi) finalImage = copyImage(bi);
                                    Graphics g = finalImage.getGraphics();
                                    g.drawImage(filmImage, 1, 2, null);
                                    g.dispose();
                                }

                                IIOMetadata meta = null;
                                if (keepMetaData)
                                    meta = FileFilters.getMetaData(file);

                                if (!scaledFile.equals(file)) {
                                    // With XMP kept, saveImage writes no file and the bytes go to
                                    // the XMP manager, which writes them with the XMP data.
                                    byte[] bytes = FileFilters.saveImage(finalImage, writeXmpToJPEG ? null : scaledFile, IO.extensionOf(scaledFile), AlbumBean.this, meta);
                                    finalImage.flush();
                                    if (writeXmpToJPEG) 
                                        ao.getXmpManager().save(bytes, scaledFile);

                                    String orientation = (String) locals.get("orientation");
                                    // The pixels were already turned, so copied metadata gets
                                    // orientation 1 when the source was not normal.
                                    if (meta != null && !"normal".equals(orientation)) // Normalize orientation, but only if it's necessary
                                        RotationSupport.setOrientation(1, scaledFile);
                                }

                            }
                            else {
                                IO.copyFile(file, scaledFile, !appendImages);
                                if (LINK_HI_RES_VIA_SCALED.equals(getImageLinking()))
                                        IO.copyFile(file, hiResFile, !appendImages);
                            }

                        }
                    } else {
                        // With appending and every output current, no image is loaded.
                        original = null; // Everything is up to date
                    }
                    // The thumbnail is made when it is missing or stale, or always when not
                    // appending; it is never written over its own source.
                    if (makeThumbs && !thumbFile.equals(file) && (!appendImages || isDirty(thumbFile, ao))) {
                            BufferedImage bi = processFilters(filterRenderer, original, locals, 4);

                            BufferedImage thumb = scaleToFit(bi, thumbDim, (highQualityThumbs) ? SCALE_SMOOTH : getScalingMethod());

                            if (AlbumBean.this.superimposeFilmIcon && repFile.exists() && mediaFile) {
                                Graphics g = thumb.getGraphics();
                                g.drawImage(filmImage, 1, 2, null);
                                g.dispose();
                            }

                            bi = processFilters(filterRenderer, thumb, locals, 5);

                            // Quality 0.95 with high thumbnail quality, else the quality percent
                            // as a fraction, e.g. 85 gives 0.85.
                            FileFilters.saveJPEG(bi, thumbFile, AlbumBean.this, null, (highThumbnailCompressionQuality) ? 0.95f : engine.getQualityPercent() / 100f);
                    }
                } catch (Throwable ex) {
                    fireErrorOccured(ex, ao);
                }
        }
    }
    
        }


	/** Create a Page for one specifc closeup picture.
	 */
	void makeSlide(AlbumObject ao, String rootPath) throws IOException, ElementException {
            // The date and root path are set on the object's scope before the template is
            // resolved.
            Scope locals = ao.getVars();
            locals.put("currentDate", df.format(new Date()));
            locals.put("rootPath", rootPath);
            String template = slideTemplate.toString(locals);

            // The parser is shared by all image tasks, so reset, load and parse must happen under
            // one lock.
            synchronized (parser) {
                parser.reset(); 

                parser.putAll(locals);

                String slideContent = parser.parseElements(template);

                if (suppressIEWarnings)
                    slideContent = injectSuppressWarningsCode(slideContent);
                
                if (mediaRSS)
                    slideContent = injectMediaRssCode(slideContent, true);

                if (widgetInjection && skinProperties.isAutoWidgetInjection())
                    slideContent = injectWidgetCode(slideContent, "slide", rootPath);

                File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));

                IO.writeChangedTextFile(slideContent, f, writeUTF8 ? "UTF-8" : textEncoding);
            }
	}

	@SuppressWarnings("unchecked")
	private void addImageInfo(AlbumObject ao, Map variables) throws MetadataException {
		Metadata metadata = ao.getMetadata().getMetadata();

		if (metadata == null)
			metadata = new Metadata(); // There was no metadata in this image
			
	    formatter.setDateFormat(df);
	    if (metadata.containsDirectory(ExifSubIFDDirectory.class)) {
			ExifSubIFDDirectory exifDir = metadata.getDirectory(ExifSubIFDDirectory.class);
			// A missing IFD0 directory is replaced by an empty one, so its tags format to nothing.
			ExifIFD0Directory ifd0Dir = metadata.containsDirectory(ExifIFD0Directory.class) ? metadata.getDirectory(ExifIFD0Directory.class) : new ExifIFD0Directory();
			ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(exifDir);
			// EXIF values are read by tag number and formatted with the run's date format.
			variables.put("originalDate", formatter.format(exifDir, 36867));
			variables.put("resolution", formatter.format(exifDir, 40962)
										+ " x " + formatter.format(exifDir, 40963));
			variables.put("flash", desc.getFlashDescription());
			variables.put("focalLength", formatter.format(exifDir, 37386));
			String focalLength35mm = formatter.format35mmEq(ifd0Dir, exifDir);
			if (focalLength35mm != null)
				variables.put("focalLength35mm", focalLength35mm);
			variables.put("exposureTime", formatter.format(exifDir, 33434));
			variables.put("aperture", formatter.format(exifDir, 33437));
			variables.put("focusDistance", formatter.format(exifDir, 37382));
			variables.put("meteringMode", desc.getDescription(37383));
			variables.put("cameraMake", formatter.format(ifd0Dir, 271));
			variables.put("cameraModel", formatter.format(ifd0Dir, 272));
			variables.put("sensorType", formatter.format(exifDir, 41495));
			variables.put("compressionLevel", formatter.format(exifDir, 37122));
			variables.put("originalWidthDpi", formatter.format(ifd0Dir, 282));
			variables.put("originalHeightDpi", formatter.format(ifd0Dir, 283));
			variables.put("isoEquivalent", formatter.format(exifDir, 34855));
			// The raw orientation stored here is replaced by registerVariables with the value from
			// RotationSupport.
			variables.put("orientation", ifd0Dir.getString(274));
		}
		
	    if (metadata.containsDirectory(GpsDirectory.class)) {
	    	GpsDirectory dir = metadata.getDirectory(GpsDirectory.class);
	    	GpsDescriptor desc = new GpsDescriptor(dir);
	    	
	    	variables.put("gpsLongitude", desc.getGpsLongitudeDescription());
	    	variables.put("gpsLatitude", desc.getGpsLatitudeDescription());
	    	variables.put("gpsAltitude", desc.getGpsAltitudeDescription());
	    }
	    
	    String author = "";
	    String photographer = "";
	    String objectName = "";
	    String keywords = "";
	    String copyright = "";
	    String copyrightURL = "";
	    String category = "";
	    String headline = "";
	    
            // IPTC fields are read by tag number.
            if (metadata.containsDirectory(IptcDirectory.class)) {
                    Directory dir = metadata.getDirectory(IptcDirectory.class);
                    
                    author = dir.getString(0x027A); // Byline
                    photographer = dir.getString(0x0250);
                    objectName = dir.getString(0x0205);
                    headline = dir.getString(0x0269);
                    keywords = dir.getString(0x0219);
                    copyright = dir.getString(0x0274);
                    category = dir.getString(0x020F);
            }

            // When XMP reading is on and the object has XMP, its creator, keywords, rights and
            // rights URL replace the IPTC values, even when empty.
            if (isReadXmp()) {
            	XmpManager xmp = ao.getXmpManager();
            	if (xmp != null) {
                    try {
		    	// XMP values overwrite IPTC values
		    	author = xmp.getCreator();
		    	keywords = xmp.getKeywords();
		    	copyright = xmp.getRights();
                        copyrightURL = xmp.getRightsURL();
		    } catch (XMPException ex) {
		    	// Ignore
		    }
            	}
            }

                // The author goes under three names.
                variables.put("author", author);
                variables.put("writer", author);
                variables.put("creator", author);
                variables.put("photographer", photographer);
                variables.put("objectName", objectName);
                variables.put("headline", headline);
                variables.put("keywords", keywords);
                variables.put("copyright", copyright);
                variables.put("copyrightURL", copyrightURL);
                variables.put("category", category);
	    
            if (metadata.containsDirectory(ExifSubIFDDirectory.class) || metadata.containsDirectory(IptcDirectory.class)) {
                // Outside compatibility mode "meta" is a flat map of every tag description; in
                // compatibility mode it is a cache object.
                if (!Config.getConfig().isCompatibilityMode() && !skinProperties.isCompatibilityMode())
                    variables.put("meta", getMetaObjectContent(metadata)); // A Map wrapper for the lower level meta data
                else
                    variables.put("meta", new MetaObjectCache(metadata, ao.getFile())); // Backwards compatible thing
	    	}
	    
                if (metadata.containsDirectory(XmpDirectory.class)) {
                    XmpDirectory dir = metadata.getDirectory(XmpDirectory.class);
                    variables.put("xmp", new PrintSafeHashMap(dir.getXmpProperties()));
                }

	}
	
	/**
	 * Builds keys from the directory name and the tag name, e.g. "Iptc.Keywords"; a directory
	 * named "exif" in any case gets no prefix, and a tag that fails to describe is printed and
	 * skipped.
	 */
	static Map getMetaObjectContent(Metadata imageInfo) {
		HashMap meta = new PrintSafeHashMap();
		Iterator dirs = imageInfo.getDirectories().iterator();
		while (dirs.hasNext()) {
			Directory dir = (Directory)dirs.next();
			
			String prefix = dir.getName() + '.';
			if (prefix.equalsIgnoreCase("exif.")) prefix = "";
			
			Iterator it = dir.getTags().iterator();
			while (it.hasNext()) {
				Tag tag = (Tag)it.next();
				try {
					meta.put(prefix + tag.getTagName(), tag.getDescription());
				} catch (Throwable t) {
					t.printStackTrace(System.err);
				}
			}
		}
		
		if (imageInfo.containsDirectory(XmpDirectory.class)) {
			// Raw XMP properties are exposed with an "xmp." prefix
			XmpDirectory dir = imageInfo.getDirectory(XmpDirectory.class);
			for (Map.Entry<String, String> e : dir.getXmpProperties().entrySet())
				meta.put("xmp."+e.getKey(), e.getValue());
		}
		
		return meta;
	}
	
	private static boolean exists(String s) {
		// Blank text counts as missing.
		return (s != null && s.trim().length() > 0);
	}

	/** Convenience method returning a buffered image in a new image buffer*/
	BufferedImage createBufferedImage(final Image img) {
		// Sizes come through this object as ImageObserver.
		int iw = img.getWidth(this);
		int ih = img.getHeight(this);
	
		return createBufferedImage(img, iw, ih);
	}

	private BufferedImage createBufferedImage(final Image img, int iw, int ih) {
		// A BufferedImage keeps its type; other images get TYPE_INT_BGR. The source is flushed
		// after drawing.
		int type = BufferedImage.TYPE_INT_BGR;
		if (img instanceof BufferedImage)
			type = ((BufferedImage)img).getType();
		
		BufferedImage bi = new BufferedImage(iw, ih, type);
		Graphics2D g = bi.createGraphics();
		
		g.drawImage(img, 0, 0, null);
		  
		g.dispose();

		img.flush();
		
		return bi;
	}
	
	/**
	 * Never enlarges; otherwise scales by the larger ratio and rounds: 3000x4000 in 640x480 gives
	 * ratios 4.69 and 8.33, so 360x480.
	 */
	static Dimension calcDimension(int width, int height, Dimension boundingBox) {
		if (width <= boundingBox.width && height <= boundingBox.height)
			return new Dimension(width, height);

		double widthScale = (double)width / boundingBox.width;
		double heightScale = (double)height / boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		
		return new Dimension((int)(width / maxScale + 0.5), (int)(height / maxScale + 0.5));
	}
	/**
		Scale image to fit BoundingBox
		
		@param image -- The image to scale
		@param boundingBox -- The bounding box the image is fitted into
		@return BufferedImage representing the scaled image
	*/
	BufferedImage scaleToFit(final Image image, Dimension boundingBox, String method) {
		// Uses the album's sharpening, e.g. 25 percent gives 0.25.
		return scaleToFit(image, boundingBox, method, sharpenPercent/100f);
	}
	
	/** Scale image to fit bounding box, using the given sharpening amount
         * @param image
         * @param boundingBox
         * @param method
         * @param sharpenAmount
         * @return The scaled image
         */
	BufferedImage scaleToFit(final Image image, Dimension boundingBox, String method, float sharpenAmount) {
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		
		// An image that already fits is returned unscaled and unsharpened, the same object when it
		// is a BufferedImage; callers compare identity to tell.
		if (width <= boundingBox.width && height <= boundingBox.height) {
                        if (image instanceof BufferedImage)
                            return (BufferedImage)image;
                        else
                            return createBufferedImage(image); /* Expensive - avoid if possible */
                }
		
		Dimension dim = calcDimension(width, height, boundingBox);
                
                ImageScaler scaler = ImageScaler.getScaler(method, isHardwareScaling());
                
                BufferedImage bufImage = scaler.scale(image, dim.width, dim.height);
		// The source is flushed once scaled.
		image.flush();
		
		// Amounts under 0.05 and fast scaling skip sharpening.
		if (sharpenAmount < 0.05 || SCALE_FAST.equals(method))
			return bufImage;
		
		BufferedImageOp sharpenOp = getSharpenOperation((int)(sharpenAmount*100));

                bufImage = sharpenOp.filter(bufImage, null);
		
		return bufImage;
	}
	
	// vary percent between 0 and 100. 25 is a reasonably high dose (if you are not trying to smear the picture) of sharpening
	public static BufferedImageOp getSharpenOperation(int percent) {
		// Blends a sharpening kernel with the identity kernel by w = percent / 120; both sum to 1,
		// so brightness is kept. At 25, w is about 0.208, giving centre 1.278, edges -0.052 and
		// corners -0.017; 120 gives the full kernel.
		float[] sharpenKernel = {
				-1/12f, -3/12f, -1/12f,
				-3/12f, 28/12f, -3/12f,
				-1/12f, -3/12f, -1/12f
		};
		
		float[] originalKernel = { // Must be changed if the above ever becomes something other than 3x3
			0, 0, 0,
			0, 1, 0,
			0, 0, 0
		};
		
		float[] resultingKernel = new float[sharpenKernel.length];
		float w = (float)(percent / 120d); // Little more than 100, to support some softening
				
		for (int i=0; i<resultingKernel.length; i++)
			resultingKernel[i] = w * sharpenKernel[i] + (1-w) * originalKernel[i];
			   
		// EDGE_NO_OP leaves the one-pixel border unchanged.
		return new ConvolveOp(new Kernel(3, 3, resultingKernel), ConvolveOp.EDGE_NO_OP, null);
	}

    
    /** Safety measures for checking input integrity
     */
    private void myAssert(boolean test, String msg) throws IllegalArgumentException {
    	// Turns a failed check into an IllegalArgumentException with the message.
    	if (!test)
    		throw new IllegalArgumentException(msg);
    }

	// Turn string "n" or "w x h" into width/height info
	private static Dimension parseSize(String sizeString) throws IllegalArgumentException {
		// Splits on "x" and spaces: "640x480" gives 640x480 and a single "160" gives 160x160; when
		// the second part fails, such as "200xabc", a positive first value still gives a square,
		// while "0" or "-5x3" throw.
		String size = sizeString.toLowerCase();
	    StringTokenizer tokens = new StringTokenizer(size, "x ");

		int w = 0;
	    try {
	    	w = Integer.parseInt(tokens.nextToken());
		   	int h = Integer.parseInt(tokens.nextToken());
		   	
		   	if (w < 0 || h < 0) throw new Exception();
	    	return new Dimension(w, h);
	    } catch (Exception ex) {
	    	if (w > 0) // If the user typed only one value
	    		return new Dimension(w, w);
	    	throw new IllegalArgumentException(Msg.get("engine.invalidSizeError", sizeString));
	    }
	}
	
	// Convenience
	private String encode(String s) {
		// Paths are URL-encoded only when that setting is on.
		if (!urlEncode) 
			return s;

		return IO.urlEncode(s);
        }
	
	private static boolean isSupported(AlbumObject ao) {
		return isSupported(ao.getFile());
	}
	
        static boolean isSupported(File file) {
            return FileFilters.isFileSupported(file);
        }

	// Support for Listeners
    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
        // Copy-on-write: a new Vector replaces the old one so iterations in progress keep their
        // snapshot.
        if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
            Vector v = (Vector) albumBeanListeners.clone();
            v.removeElement(l);
            albumBeanListeners = v;
        }
    }
	
    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
        // A listener already present is not added twice.
        Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            albumBeanListeners = v;
        }
    }
    
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    	if (listener == null) return;
    	
    	if (changeSupport == null)
    		changeSupport = new PropertyChangeSupport(this);
    	
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    	if (listener != null && changeSupport != null)
    		changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	if (listener == null) return;
    	
    	if (changeSupport == null)
    		changeSupport = new PropertyChangeSupport(this);
    	
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    	// Nothing fires until a listener has been added.
    	if (changeSupport == null) return;
    	
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

	/** Add filter to processing chain at the default stage
	 */
    @SuppressWarnings("unchecked")
	public void addFilter(JAFilter filter) {
    	// Stage 2 is after scaling, before the closeup-only stage 3.
    	addFilter(filter, 2);
    }
    
    /**
     * Returns a snapshot of the filters of one stage in their insertion order.
     */
    public Iterator<JAFilter> filterIterator(int stage) {
    	Iterator all = filters.iterator();
    	LinkedList<JAFilter> matching = new LinkedList<JAFilter>();
    	while (all.hasNext()) {
    		JAFilterNode node = (JAFilterNode)all.next();
    		if (node.getStage() == stage)
    			matching.addLast(node.getFilter());
    	}
    	
    	return matching.iterator();
    }
    
    @SuppressWarnings("unchecked")
	public boolean addFilter(JAFilter filter, int stage) {
    	filters.addLast(new JAFilterNode(filter, stage));
    	
    	return true;
    }
    
    public boolean removeFilter(JAFilter filter, int stage) {
    	// Removal relies on JAFilterNode equality for the filter and stage.
    	return filters.remove(new JAFilterNode(filter, stage));
    }
    
    public void removeAllFilters() {
    	// A new list, so callers holding the old one keep it unchanged.
    	filters = new LinkedList<JAFilterNode>();
    }
	
    private static BufferedImage copyImage(BufferedImage im) {
    	// Same size and type, so callers can draw onto the copy without touching the original.
    	BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), im.getType());
		Graphics2D g = bi.createGraphics();
		  
		g.drawImage(im, 0, 0, null);
		  
		g.dispose();

		return bi;
    }
    
    @SuppressWarnings("unchecked")
	BufferedImage processFilters(FilterRenderer filterRenderer, BufferedImage im, Scope vars, int stage) {
    	vars.put("stage", new Integer(stage));
    	vars.put("engine", this);
    	
    	if (filterRenderer != null && stage == 1)
    		im = filterRenderer.applyPrescaleFilters(im);
    	else if (filterRenderer != null && stage == 2)
            im = filterRenderer.applyPostscaleFilters(im);
    	
    	boolean isACopy = false;
    	for (JAFilterNode node : filters) {
    		if (node.getStage() == stage) {
    			// At stage 3 the first matching filter gets a copy, so the stage-2 image, which
    			// the thumbnail is made from, is not changed.
    			if (stage == 3 && !isACopy) {
    				im = copyImage(im);
    				isACopy = true;
    			}
    			
    			JAFilter filter = node.getFilter();
    			// Filters are shared by parallel image tasks, so each call holds the filter's
    			// lock.
    			synchronized (filter) { 
     				im = filter.filter(im, vars);
    			}
    		}
    	}
    	
    	return im;
    }
 
    @SuppressWarnings("unchecked")
	Dimension getFilteredSize(FilterRenderer fr, Dimension size, Scope vars, int stage) {
    	vars.put("stage", new Integer(stage));
    	
    	if (fr != null) {
	    	if (stage == 1)
	    		size = fr.getPrescaleFilteredSize(size);
	    	else if (stage == 2)
	            size = fr.getPostscaleFilteredSize(size);
    	}
    	
    	for (JAFilterNode node : filters) {
    		if (node.getStage() == stage && node.getFilter() instanceof ModifiesSize)
    			size = ((ModifiesSize)node.getFilter()).getModifiedSize(size, vars);
    	}
    	
    	return size;
    }
	

	/**
	 * AlbumBean event dispatcher helper method.
	 */
	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i)).imageProcessingStarted(e);
			}
		}
	}
	/**
	 * AlbumBean event dispatcher helper method.
	 */
	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i)).imageProcessingFinished(e);
			}
		}
	}

	/**
	 * AlbumBean event dispatcher helper method.
	 */
	protected void fireErrorOccured(Throwable t, AlbumObject ao) { // ao is the object being processed
		// Reports a failure with the object being processed; registration and image work call it
		// from worker threads.
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AlbumBeanListener) listeners.elementAt(i)).errorOccured(t, ao);
		}
	}   
	
	
////// Bean interface for album creation parameters

	public void setSubdirs(boolean newSubdirs) {
		this.subdirs = newSubdirs;
	}
	
	public boolean isSubdirs() {
		return subdirs;
	}

	public void setAppendImages(boolean newAppendImages) {
		this.appendImages = newAppendImages;
	}
	
        @Unbound
	public boolean isAppendImages() {
		return appendImages;
	}

	public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
		this.updatedDirsOnly = newUpdatedDirsOnly;
	}
	
	public boolean isUpdatedDirsOnly() {
		return updatedDirsOnly;
	}
	
	public void setExcludeByDefault(boolean newExcludeByDefault) {
		this.excludeByDefault = newExcludeByDefault;
	}
	
	public boolean isExcludeByDefault() {
		return excludeByDefault;
	}
	
	public void setKeepMetaData(boolean newKeepMetaData) {
		this.keepMetaData = newKeepMetaData;
	}
	
	public boolean isKeepMetaData() {
		return keepMetaData;
	}
	
	public void setKeepXmpData(boolean newKeepXmpData) {
		this.keepXmpData = newKeepXmpData;
	}
	
	public boolean isKeepXmpData() {
		return keepXmpData;
	}
	
	public String getHomepageAddress() {
		return homepageAddress;
	}

	public void setHomepageAddress(String homepageAddress) {
		this.homepageAddress = homepageAddress;
	}
	
	public String getHomepageLinkText() {
		return homepageLinkText;
	}

	public void setHomepageLinkText(String homepageLinkText) {
		this.homepageLinkText = homepageLinkText;
	}

	public void setStyle(String newStyle) {
		// A missing ".css" is added, e.g. "Black" becomes "Black.css".
		if (!newStyle.toLowerCase().endsWith(".css"))
			newStyle += ".css";
		
		this.style = newStyle;

                if (MileNixContext.getInstance().getFrame() == null) {
                    // Only needed for headless
                    try {
                        // Without a window, a ".jap" file named after the style in the skin's
                        // styles folder is applied as property settings.
                        File stylesDir = new File(skinDir, "styles");
                        File hintsFile = new File(stylesDir, IO.baseName(newStyle)+".jap");

                        if (hintsFile.exists()) {
                                MileNix.logger.info("Preparing album engine with hints from " + hintsFile);
                                setProperties(IO.readPropertyFile(hintsFile));
                        }
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }

                }
	}
	
	public String getStyle() {
		return style;
	}
	
	public void setIndexPageName(String newIndexPageName) {
		// Trimmed, so surrounding spaces do not end up in page names.
		indexPageName = newIndexPageName.trim();
	}
	
	public String getIndexPageName() {
		return indexPageName;
	}

	public void setUrlEncode(boolean newUrlEncode) {
		this.urlEncode = newUrlEncode;
	}

	public boolean isUrlEncode() {
		return urlEncode;
	}

	public void setImageOrdering(String newImageOrdering) {
		// Any key but the date and name keys selects the simple-name ordering.
		if (newImageOrdering.equals(ORDER_BY_DATE)) {
			imageOrdering = ORDER_BY_DATE;
		} else if (newImageOrdering.equals(ORDER_BY_NAME)) {
			imageOrdering = ORDER_BY_NAME;
		} else {
			imageOrdering = ORDER_BY_SIMPLE_NAME;
		}
		
		customImageOrdering = null; // Needed for this to have an effect
	}

	public String getImageOrdering() {
		return imageOrdering;
	}

	public void setCustomImageOrdering(Comparator fileComparator) {
		customImageOrdering = fileComparator;
	}
	
	public Comparator getCustomImageOrdering() {
		return customImageOrdering;
	}

	public void setMediaRSS(boolean newMediaRSS) {
		mediaRSS = newMediaRSS;
	}
	
	public boolean isMediaRSS() {
		return mediaRSS;
	}
	
	public void setWidgetInjection(boolean newWidgetInjection) {
		// Without a valid licence injection stays on whatever is asked.
		widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
	}
	
	public boolean isWidgetInjection() {
		return widgetInjection;
	}

	public void setExcludeBacklinks(boolean newExcludeBacklinks) {
		excludeBacklinks = newExcludeBacklinks;
	}
	
	public boolean isExcludeBacklinks() {
		return excludeBacklinks;
	}
	
	public boolean isSuppressIEWarnings() {
		return suppressIEWarnings;
	}

	public void setSuppressIEWarnings(boolean supressIEWarnings) {
		this.suppressIEWarnings = supressIEWarnings;
	}
        
	@Unbound
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
        public void setMetaData(boolean newMetaData) {
            this.metaData = newMetaData;
        }

        public boolean isMetaData() {
            return metaData;
        }

        public void setOutputDirectory(String newOutputDirectory) {
            this.outputDirectory = newOutputDirectory;
        }

        public String getOutputDirectory() {
            return outputDirectory;
        }

        @Unbound
        public File getInterpretedOutputDirectory() {
                // A relative output folder is resolved against the image folder, e.g. "album"
                // becomes a subfolder of it.
                File f = new File(getOutputDirectory());
                if (!f.isAbsolute()) {
                        f = new File(directory, outputDirectory);
                        f = IO.resolvePath(f, "");
                }
                return f;
        }

        public void setRows(int newRows) {
            this.rows = newRows;
        }

        public int getRows() {
            return rows;
        }

	public void setLimit(int limit) {
		this.limit = limit;
	}

    @Unbound
	public int getLimit() {
		return limit;
	}

        public void setImageLinking(String newImageLinking) {
            // Unknown values fall back to LINK_SCALED; hi-res linking also turns on hi-res images.
            if (newImageLinking.equals(LINK_ORIGINALS)) {
                    imageLinking = LINK_ORIGINALS;
            } else if (newImageLinking.equals(LINK_ORIGINALS_VIA_SCALED)) {
                    imageLinking = LINK_ORIGINALS_VIA_SCALED;
            } else if (newImageLinking.equals(LINK_HI_RES_VIA_SCALED)) {
                    imageLinking = LINK_HI_RES_VIA_SCALED;
                    includeHiResImages = true;
            } else { // Default
                    imageLinking = LINK_SCALED;
            }
        }

	public String getImageLinking() {
            return imageLinking;
        }

	String getImageLinking(Scope vars) { // Note that vars can be null in some cases
        // An object whose "includeOriginal" is true switches the scaled and hi-res modes to
        // linking originals through scaled images; other modes stay.
        Boolean b = (Boolean)(vars != null ? vars.get("includeOriginal") : null);
        if (b != null && b && (imageLinking.equals(LINK_SCALED) || imageLinking.equals(LINK_HI_RES_VIA_SCALED)))
            return LINK_ORIGINALS_VIA_SCALED;

        return imageLinking;
	}

	public void setCopyOriginals(boolean newCopyOriginals) {
		this.copyOriginals = newCopyOriginals;
	}

	public boolean isCopyOriginals() {
		return copyOriginals;
	}

	public boolean isIncludeHiResImages() {
		return includeHiResImages;
	}

	public void setIncludeHiResImages(boolean includeHiResImages) {
		this.includeHiResImages = includeHiResImages;
	}

	public boolean isNotifyFollowers() {
		return notifyFollowers;
	}

	public void setNotifyFollowers(boolean notifyFollowers) {
		this.notifyFollowers = notifyFollowers;
	}
	
	public String getWebPassword() {
		return webPassword;
	}
	
	public void setWebPassword(String webPassword) {
		this.webPassword = webPassword;
	}

	public boolean isShowInRecentAlbumsList() {
		return showInRecentAlbumsList;
	}

	public void setShowInRecentAlbumsList(boolean showInRecentAlbumsList) {
		this.showInRecentAlbumsList = showInRecentAlbumsList;
	}

	public boolean isVisibleOnProfilePage() {
		return visibleOnProfilePage;
	}

	public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
		this.visibleOnProfilePage = visibleOnProfilePage;
	}

	@SuppressWarnings("unchecked")
	public void setSkin(final String newSkin) {
            // A null skin is rejected; an empty name is allowed and used by unloadCurrentSkin.
            if (newSkin == null) 
                throw new IllegalArgumentException("Passing null as skin name");
            
            this.skin = newSkin;
            this.skinDir = cfg.chainedSkinsDir.getFile(skin);
            this.srcResDir = new File(skinDir, "res");
            this.skinProperties = new SkinProperties(skinDir);
            
            // The interpreter is null only during construction; then initInterpreter builds the
            // loader afterwards.
            if (interpreter != null) {// Deferred initialization for the first use case...
                setClassLoader();
            }

            // Without a window, the skin's headless settings are read first and hints.jap
            // overrides them, then both are applied.
            if (MileNixContext.getInstance().getFrame() == null) {
                try {
                        Properties props = new Properties();
                        
                        File headlessSettingsFile = new File(skinDir, HEADLESS_SETTINGS_NAME);
                        if (headlessSettingsFile.exists()) {
                                System.out.println("Preparing album engine with settings from " + headlessSettingsFile);
                                FileInputStream fis = new FileInputStream(headlessSettingsFile);
                                props.load(fis);
                                fis.close();
                        }

                        File hintsFile = new File(skinDir, "hints.jap");

                        if (hintsFile.exists()) {
                                props.putAll(IO.readPropertyFile(hintsFile));
                        }
                        
                        setProperties(props);
                } catch (IOException ex) {
                        throw new RuntimeException(ex);
                }
            }
	}

	public String getSkin() {
		return skin;
	}
        
        File getSkinDir() {
            return skinDir;
        }

	public void setPageExtension(String newPageExtension) {
		// The extension must contain a dot; it is trimmed after that check.
		if (newPageExtension.indexOf('.') == -1)
			throw new IllegalArgumentException("Passing illegal page extension: " + newPageExtension);
		
		this.pageExtension = newPageExtension.trim();
	}

	public String getPageExtension() {
		return pageExtension;
	}

	public String getResourceDirectory() {
		return resourceDirectory;
	}

	public String getThumbnailDirectory() {
		return thumbDirectory;
	}

	public String getCloseupDirectory() {
		return closeupDirectory;
	}

	public String getSlideDirectory() {
		return slideDirectory;
	}
	
	public String getHiResDirectory() {
		return hiResDirectory;
	}

	public String getThumbnailPrefix() {
		return thumbnailPrefix;
	}

	public String getCloseupPrefix() {
		return closeupPrefix;
	}

	public void setThumbnailDirectory(String thumbnailDirectory) {
		this.thumbDirectory = thumbnailDirectory;
	}

	public void setCloseupDirectory(String closeupDirectory) {
		this.closeupDirectory = closeupDirectory;
	}

	public void setSlideDirectory(String slideDirectory) {
		this.slideDirectory = slideDirectory;
	}

	public void setThumbnailPrefix(String thumbnailPrefix) {
		this.thumbnailPrefix = thumbnailPrefix;
	}

	public void setCloseupPrefix(String closeupPrefix) {
		this.closeupPrefix = closeupPrefix;
	}

	public void setTextFileComment(boolean newtextFileComment) {
		this.textFileComment = newtextFileComment;
	}

	public boolean isTextFileComment() {
		return textFileComment;
	}
	
	public void setReadXmp(boolean readXmp) {
		this.readXmp = readXmp;
	}

	public boolean isReadXmp() {
		return readXmp;
	}

	public void setJpegComment(boolean newjpegComment) {
		this.jpegComment = newjpegComment;
	}

	public boolean isJpegComment() {
		return jpegComment;
	}

	public void setIptcCaption(boolean newiptcCaption) {
		this.iptcCaption = newiptcCaption;
	}

	public boolean isIptcCaption() {
		return iptcCaption;
	}

	public void setExifUserComment(boolean newexifUserComment) {
		this.exifUserComment = newexifUserComment;
	}

	public boolean isExifUserComment() {
		return exifUserComment;
	}
	
	public TitleSource getTitleSource() {
		return titleSource;
	}
	
	public void setTitleSource(TitleSource titleSource) {
		this.titleSource = titleSource;
	}

	public void setHighQualityThumbs(boolean newhighQualityThumbs) {
		this.highQualityThumbs = newhighQualityThumbs;
	}

	public boolean isHighQualityThumbs() {
		return highQualityThumbs;
	}
	
	public boolean isForceJPEGWriting() {
		return forceJPEGWriting;
	}

	public void setForceJPEGWriting(boolean force) {
		this.forceJPEGWriting = force;
	}
	
	public boolean isSuperimposeFilmIcon() {
		return superimposeFilmIcon;
	}

	public void setSuperimposeFilmIcon(boolean superimposeFilmIcon) {
	    this.superimposeFilmIcon = superimposeFilmIcon;
	}
	
	public void setExifImageDescription(boolean newexifImageDescription) {
	    this.exifImageDescription = newexifImageDescription;
	}

	public boolean isExifImageDescription() {
	    return exifImageDescription;
	}

	public void setIncludeDirectories(boolean newIncludeDirectories) {
		this.includeDirectories = newIncludeDirectories;
	}
	
	public boolean isIncludeDirectories() {
		return includeDirectories;
	}

    @SuppressWarnings("unchecked")
    public void setUserVariables(Map newUserVariables) {
        // The given map is kept, not copied; only when the skin has onload.bsh are its text values
        // converted to numbers or booleans in place.
        userVariables = newUserVariables;
        // Take an excuse to parse numbers and booleans (originated from Java properties file)
        File f = new File(skinDir, "onload.bsh");
        if (f.exists()) {

            for (Iterator it = userVariables.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();

                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
    }

    public void setSkinVariables(Map newSkinVariables) {
    	// Fields of the skin's model class are typed first; the remaining text values get the
    	// heuristic treatment.
    	Set<String> mappedVars = setDataTypes(newSkinVariables, "SkinModel");
        for (Iterator it = newSkinVariables.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            
            if (!mappedVars.contains((String)e.getKey()) && e.getValue() instanceof String)
                e.setValue(interpretDataType((String)e.getValue()));
        }
        skinVariables = newSkinVariables;
    }
    
    /**
     * Enumerate over a classloader chain and print loaded jars
     * @param loader 
     */
    private static void printClassLoaders(ClassLoader loader) {
        // Prints each loader up the parent chain, with the URLs of URL class loaders.
        while (loader != null) {
            System.out.println(loader);
            if (loader instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader)loader).getURLs())
                    System.out.println("\t" + u);
            }
            loader = loader.getParent();
        }

    }

    /** 
     * Use skin classloader if available. Otherwise use ClassManager fallback.
     */
    private Class smartLoadClass(String className) throws ClassNotFoundException {
        // The skin loader is tried first; otherwise a matching ".java" script resource is
        // evaluated by BeanShell and the class taken from its namespace, and without such a
        // resource the original exception is thrown.
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            InputStream in = null;
            try {
                // Need to evaluate this class in order to make it available
                if (interpreter == null) // Deferred initialization
                    initInterpreter();

                if (!interpreter.getClassManager().classExists(className)) {
                    in = interpreter.getClassManager().getResourceAsStream("/"+className.replace('.','/')+".java");

                    if (in == null) throw ex;
                    else interpreter.eval(new InputStreamReader(in));
                }

                // Now the class is accessible
                return interpreter.getNameSpace().getClass(className);
            } catch (UtilEvalError ex1) {
                throw new RuntimeException(ex1);
            } catch (EvalError err) {
                throw new RuntimeException(err);
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException ex1) {
                    // Ignore
                }
            }
        }
    }
    
    /** Unfortunately, there is no built in support for static types in BeanShell
     * @param vars
     * @param modelClassName
     * @return 
     */
    Set<String> setDataTypes(Map vars, String modelClassName) {
        // For each public field of the model class, converts a matching variable to the field's
        // type, then writes the field value back into the map, so every model field ends up as a
        // variable, null becoming an empty string. A class without the model class returns an
        // empty set.
        String name = null;
        Set<String> names = new HashSet<String>();
        try {
            Class modelClass = smartLoadClass(modelClassName);
            
            Object instance = modelClass.newInstance();
            for (final Field f : modelClass.getFields()) {
                name = f.getName();
                if (vars.containsKey(name)) {
                    Object value = vars.get(name);
                    Class currentType = value.getClass();
                    Class modelType = f.getType();
                    if (currentType.equals(modelType)) {
                        f.set(instance, value);
                    }
                    else {
                        // Text is converted by the field type, e.g. an int field and "12" give 12;
                        // an empty text keeps the field's default.
                        String stringValue = value.toString();
                        if (stringValue.length() > 0) {
                            if (modelType.equals(boolean.class)) {
                                    f.setBoolean(instance, Boolean.parseBoolean(stringValue));
                            } else if (modelType.equals(byte.class)) {
                                    f.setByte(instance, Byte.parseByte(stringValue));
                            } else if (modelType.equals(char.class)) {
                                    f.setChar(instance, stringValue.charAt(0));
                            } else if (modelType.equals(double.class)) {
                                    f.setDouble(instance, Double.parseDouble(stringValue));
                            } else if (modelType.equals(float.class)) {
                                    f.setFloat(instance, Float.parseFloat(stringValue));
                            } else if (modelType.equals(int.class)) {
                                    f.setInt(instance, Integer.parseInt(stringValue));
                            } else if (modelType.equals(long.class)) {
                                    f.setLong(instance, Long.parseLong(stringValue));
                            } else if (modelType.equals(short.class)) {
                                    f.setShort(instance, Short.parseShort(stringValue));
                            } else if (modelType.isEnum()) {
                                    f.set(instance, Enum.valueOf(modelType, stringValue));
                            }
                        }
                    }
                }
                Object res = f.get(instance);
                if (res == null)
                    res = "";
                vars.put(name, res); // Convert it to object type
                names.add(name); // Remember the fact we already have handled this field
            }
        } catch (ClassNotFoundException ex) {
            // Ignore
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex); // Really an exception in class - a developer error...
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalArgumentException ex) {
            // A value that does not parse names the variable in the error.
            throw new IllegalArgumentException("Illegal value given for \"" + name + "\": " + ex.getMessage(), ex);
        }
        
        return names;
    }

    public void setProperties(Properties props) {
            // Bean properties are set first; skin variables are merged into a copy, and user
            // variables into the existing map, so new values override old ones.
            BeanBinder.setProperties(this, props);
            Map sv = new HashMap(skinVariables);
            sv.putAll(MileNixUtilities.getSkinVariables(props));
            setSkinVariables(sv);
            Map uv = getUserVariables();
            uv.putAll(MileNixUtilities.getUserVariables(props));
            setUserVariables(uv);
    }

    // Give string heuristic treatment
    private static Object interpretDataType(Object o) {
        // Examples: "\"007\"" gives the text 007, "true" gives a Boolean, "42" an Integer, "4.5" a
        // Double, and "abc" stays text; non-text values pass through.
        if (!(o instanceof String))
            return o;

        String s = (String) o;

        if (s.length() >= 2 && s.charAt(0) == '"') // Must be a string with quotes
            return s.substring(1, s.length() - 1);

        if (s.equals("true")) return true;
        if (s.equals("false")) return false;

        try {
            return new Integer(s);
        } catch (NumberFormatException ex) {
            // Ignore
        }

        try {
            return new Double(s);
        } catch (NumberFormatException ex1) {
            return s; // Give up
        }
    }
	
	
    public Map getUserVariables() {
        return userVariables;
    }

    // Interpret strings on the fly
    public Map getSkinVariables() {
    	// Converts the stored variables in place on every call before returning the map itself.
    	Set<String> mappedVars = setDataTypes(skinVariables, "SkinModel");

    	for (Iterator it = skinVariables.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            
            if (!mappedVars.contains((String)e.getKey()) && e.getValue() instanceof String)
                e.setValue(interpretDataType((String)e.getValue()));
        }
        
    	return skinVariables;
    }
    
	public void setRemoteDirectory(String newRemoteDirectory) {
		// Trimmed, with backslashes turned into slashes.
		this.remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = this.accountProfileName;
        this.accountProfileName = newAccountProfileName;

        // PropertyChangeSupport itself skips the event when old and new values are equal and not
        // null.
        firePropertyChange("accountProfileName", oldName, newAccountProfileName);
    }

    public String getAccountProfileName() {
            return accountProfileName;
    }
	
	public void setReverseOrder(boolean newReverseOrder) {
		this.reverseOrder = newReverseOrder;
	}

	public boolean isReverseOrder() {
		return reverseOrder;
	}

	public void setCharacterEncoding(String newCharacterEncoding) {
		this.characterEncoding = newCharacterEncoding;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setTextEncoding(String newTextEncoding) {
		this.textEncoding = newTextEncoding;
		// Also sets the file.encoding system property for the whole JVM.
		System.setProperty("file.encoding", textEncoding);
	}

	public String getTextEncoding() {
		return textEncoding;
	}

    public void setWriteUTF8(boolean newWriteUTF8) {
        this.writeUTF8 = newWriteUTF8;
    }

    public boolean isWriteUTF8() {
        return writeUTF8;
    }

	public void setDirectoriesFirst(boolean newDirectoriesFirst) {
		this.directoriesFirst = newDirectoriesFirst;
	}

	public boolean isDirectoriesFirst() {
		return directoriesFirst;
	}

		public void setIgnorePattern(String ignorePattern) {
			this.ignorePattern = ignorePattern;
		}

		public String getIgnorePattern() {
			return ignorePattern;
		}

		public void setIncludePattern(String includePattern) {
			this.includePattern = includePattern;
		}
	
	public String getIncludePattern() {
		return includePattern;
	}
	
    // Pass variables on to the BeanShell interpreter
    @SuppressWarnings("unchecked")
    static void setVars(Map variables, Interpreter interpreter) throws ElementException {
        // Pushes each entry into the interpreter; names with a dot are skipped and boxed numbers
        // and booleans are set as primitives.
        for (Iterator it = variables.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();

            String name = (String)e.getKey();
            if (name.indexOf('.') != -1) continue; // You can't set these variables from shells anyway

            Object val = e.getValue();

            try {
                if (val instanceof Integer) {
                    interpreter.set(name, ((Integer)val).intValue());
                } else if (val instanceof Long) {
                    interpreter.set(name, ((Long)val).longValue());
                } else if (val instanceof Float) {
                    interpreter.set(name, ((Float)val).floatValue());
                } else if (val instanceof Double) {
                    interpreter.set(name, ((Double)val).doubleValue());
                } else if (val instanceof Boolean) {
                    interpreter.set(name, ((Boolean)val).booleanValue());
                } else {
                    interpreter.set(name, val);
                }
            } catch (EvalError ex) {
                throw new ElementException(ex.getMessage());
            }
        }        
    }

	public void setUsing(Object using) {
		this.using = using;
	}

	public String getScalingMethod() {
		return scalingMethod;
	}

	public void setScalingMethod(String scalingMethod) {
		this.scalingMethod = scalingMethod;
	}

	public boolean isHardwareScaling() {
		return hardwareScaling;
	}

	public void setHardwareScaling(boolean hardwareScaling) {
		this.hardwareScaling = hardwareScaling;
	}
	
	public boolean isSearchEngineFriendlyNames() {
        return searchEngineFriendlyNames;
	}
	
	public void setSearchEngineFriendlyNames(boolean searchEngineFriendlyNames) {
            // Not supported
        }

	public CreditText getCreditText() {
		// Chosen at random once, e.g. index 3 of 12 gives credit4, then kept.
		if (creditText == null)
			creditText = CreditText.values() [(int)(Math.random()*CreditText.values().length)];
		
		return creditText;
	}

	public void setCreditText(CreditText creditText) {
		this.creditText = creditText;
	}

        class EvalStat {
            String expr;
            int invocations;
            Stopwatch stopwatch = new Stopwatch();

            @Override
            public String toString() {
                // Shows the timing, count and the start of the expression.
                return stopwatch + "\tInvocations: " + invocations + "\tExpr: " + expr.substring(0, expr.length() <= 40 ? expr.length() - 1 : 40);
            }
        }

    /* A counter which is shared in a lock free multi-thread context.
     * This makes things easy to keep track of.
     */
    public static class Counter {
    	private AtomicInteger count;

    	public Counter(int startValue) {
    		this.count = new AtomicInteger(startValue);
    	}

		public int value() {
			return count.get();
		}

		public int next() {
			// Returns the current value and advances, so concurrent callers from 0 get 0, 1, 2 and
			// so on, each once.
			return count.getAndIncrement();
		}
    }

        /**
         * Runs the image processor over the shared counter; several instances of one folder split
         * its objects.
         */
        private class ImageProcessingTask implements Callable<Object> {
		private Counter counter;
		private File outputDir;
		private File dir;
		private AlbumObject[] objects;
        
		public ImageProcessingTask(Counter counter, File dir, File outputDir, AlbumObject[] objects) {
            this.counter = counter;
            this.dir = dir;
            this.outputDir = outputDir;
            this.objects = objects;
        }

		public Object call() throws Exception {
			imageProcessor.processImages(AlbumBean.this, counter, dir, outputDir, objects);
			return null;
		}
    }


////// Members used by the album making classes of the newer engine (ImageRenderer, JSONMaker,
////// Targets, Includes, ThemeImageProcessor, MakeAlbumTask and the script classes). They
////// hand on to the settings above.

        ScriptEnginePool scriptEnginePool;
        /**
         * Settings and helpers read by the newer album-making classes; they mostly derive their
         * values from the settings above.
         */
        public boolean compile = true; // Scriptlets are compiled once where the script engine can
        /**
         * When null, getFolderThumbDim falls back to the thumbnail size and isProcessFolderThumbs
         * is false.
         */
        Dimension folderThumbDim; // Null when folder thumbnails have the size of the other thumbnails
        private Dimension themeImageDim;
        private AlbumProject currentProject;
        private final Stopwatch stopwatch = new Stopwatch();
        private String imageVariants = "";
        private String thumbVariants = "";
        private boolean forceVideoProcessing;
        private VideoProcessor videoProcessor;
        private final ASTCache astCache = new ASTCache();
        private RAWImageReadParam rawParam = new RAWImageReadParam();

        /**
         * Releases the skin's class loader and the worker threads.
         */
        public void close() {
            // Either may be absent; each is released only when present.
            if (threadPool != null)
                threadPool.shutdown();
            if (classLoader != null)
                classLoader.close();
        }

        @Unbound
        public AlbumProject getCurrentProject() {
            return currentProject;
        }

        public void setCurrentProject(AlbumProject currentProject) {
            this.currentProject = currentProject;
        }

        /**
         * The album's root output folder, during a make as resolved by it.
         */
        @Unbound
        public File getOutputDir() {
            // During a make the resolved root output folder, otherwise the folder the settings
            // would give.
            return rootOutputDir != null ? rootOutputDir : getInterpretedOutputDirectory();
        }

        @Unbound
        public File getRootImageDir() {
            // Outside a make the image folder comes from the directory setting.
            return rootImageDir != null ? rootImageDir : new File(directory);
        }

        /**
         * Measures the time of the last make.
         */
        @Unbound
        public Stopwatch getStopwatch() {
            return stopwatch;
        }

        @Unbound
        public ScriptEnvironment getScriptEnvironment() {
            return new ScriptEnvironment(skin, classLoader, scriptEnginePool, null, interpreter);
        }

        /**
         * Takes over the class loader, script engines and interpreter of an earlier make of the
         * same skin.
         */
        public void setScriptEnvironment(ScriptEnvironment env) {
            // Reused only for the same skin and a closeable loader; otherwise the engine keeps its
            // own.
            if (env != null && skin.equals(env.skin) && env.classLoader instanceof CloseableURLClassLoader) {
                classLoader = (CloseableURLClassLoader) env.classLoader;
                scriptEnginePool = env.scriptEnginePool;
                interpreter = env.interpreter;
            }
        }

        /**
         * This engine runs the skins' scripts in BeanShell.
         */
        @Unbound
        public ScriptLanguage getScriptLanguage() {
            return ScriptLanguage.BEANSHELL;
        }

        /**
         * Puts the variables of a scope into the engine's own bindings.
         */
        @SuppressWarnings("unchecked")
        static void pushVars(Scope scope, ScriptEngine scriptEngine) {
            // Copies the scope's map into the engine's own bindings, replacing same-named values.
            scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE).putAll(scope.getMap());
        }

        /**
         * Takes the variables of the innermost scope out of the engine's bindings, gives back the
         * values of the outer scopes that they hid, and returns the outer scope.
         */
        @SuppressWarnings("unchecked")
        static Scope popVars(Scope scope, ScriptEngine scriptEngine) {
            // Example: outer x=1, inner x=2 and y=3; after popping, x is 1 again and y is removed
            // from the bindings.
            Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
            Scope outer = scope.getOuter();
            for (Object key : scope.getMap().keySet()) {
                if (outer != null && outer.containsKey(key))
                    bindings.put((String) key, outer.get(key));
                else
                    bindings.remove(key);
            }
            return outer;
        }

        /**
         * The templates that the AST evaluator includes, parsed once.
         */
        @Unbound
        public ASTCache getASTCache() {
            return astCache;
        }

        /**
         * Caches parsed templates by file under a lock; the supplier reads currentObjects when
         * evaluated, not when parsed.
         */
        public class ASTCache {
            private final Map<File, AST> asts = new HashMap<File, AST>();

            public synchronized AST get(File f) throws IOException, ElementException {
                AST ast = asts.get(f);
                if (ast == null) {
                    ast = new AST(new Section(IO.readTextFile(f), f), () -> currentObjects);
                    asts.put(f, ast);
                }
                return ast;
            }
        }

        /**
         * The default settings for reading camera RAW files; objects may have their own.
         */
        @Unbound
        public RAWImageReadParam getRawParam() {
            // Default RAW reading settings, replaceable with setRawParam.
            return rawParam;
        }

        public void setRawParam(RAWImageReadParam rawParam) {
            this.rawParam = rawParam;
        }

        public void setForceVideoProcessing(boolean forceVideoProcessing) {
            this.forceVideoProcessing = forceVideoProcessing;
        }

        @Unbound
        public boolean isForceVideoProcessing() {
            return forceVideoProcessing;
        }

        @Unbound
        public synchronized VideoProcessor getVideoProcessor() {
            // Created on first use under the lock and then kept.
            if (videoProcessor == null)
                videoProcessor = VideoProcessor.createInstance(this);
            return videoProcessor;
        }

        /**
         * Extra sizes and formats of the scaled images, as a JSON list of variants.
         */
        public String getImageVariants() {
            return imageVariants;
        }

        public void setImageVariants(String imageVariants) {
            this.imageVariants = imageVariants;
        }

        /**
         * Extra sizes and formats of the thumbnails, as a JSON list of variants.
         */
        public String getThumbVariants() {
            return thumbVariants;
        }

        public void setThumbVariants(String thumbVariants) {
            this.thumbVariants = thumbVariants;
        }

        @Unbound
        public List<Variant> getImageVariantList() {
            return Variant.deserialize(imageVariants);
        }

        @Unbound
        public List<Variant> getThumbVariantList() {
            return Variant.deserialize(thumbVariants);
        }

        /**
         * The scaled images are made at the image size times this scale.
         */
        @Unbound
        public float getImageScale() {
            // Always 1, so scaled images are made at the set image size.
            return 1f;
        }

        /**
         * The thumbnails are made at the thumbnail size times this scale.
         */
        @Unbound
        public float getThumbScale() {
            // Always 1, so thumbnails are made at the set thumbnail size.
            return 1f;
        }

        /**
         * The scale of the images that a filter stage works on: stages 1-3 are the scaled images,
         * the later ones the thumbnails.
         */
        public float getScaleForStage(int stage) {
            // Stages 1 to 3 work on scaled images, later stages on thumbnails.
            return stage <= 3 ? getImageScale() : getThumbScale();
        }

        /**
         * Images are written as JPEG (PNG stays PNG, see getTargetName).
         */
        @Unbound
        public OutputFormat getOutputFormat() {
            // Always JPEG, while getTargetName still keeps PNG names.
            return OutputFormat.JPEG;
        }

        @Unbound
        public int getQualityPercentAVIF() {
            // Both formats use the JPEG quality percent.
            return getQualityPercent();
        }

        @Unbound
        public int getQualityPercentWebP() {
            return getQualityPercent();
        }

        /**
         * The size of the folders' theme images, null when the skin has none.
         */
        @Unbound
        public Dimension getThemeImageDim() {
            return themeImageDim;
        }

        public void setThemeImageDim(Dimension themeImageDim) {
            this.themeImageDim = themeImageDim;
        }

        static Dimension getFolderThumbDim(Scope locals) {
            // A Dimension stored as "folderThumbDim" wins; otherwise the thumbnail size applies.
            Object dim = locals.get("folderThumbDim");
            return dim instanceof Dimension ? (Dimension) dim : getThumbDim(locals);
        }

        /**
         * Scaled images are made unless the originals are linked directly.
         */
        @Unbound
        public boolean isMakeImages() {
            // Scaled images are made in every mode but originals.
            return !LINK_ORIGINALS.equals(imageLinking);
        }

        /**
         * Originals are copied into the album when they are linked and copying is on.
         */
        @Unbound
        public boolean isIncludeOriginals() {
            // Uses the album-wide linking mode, without the per-object "includeOriginal" switch.
            return copyOriginals && (LINK_ORIGINALS.equals(imageLinking) || LINK_ORIGINALS_VIA_SCALED.equals(imageLinking));
        }

        @Unbound
        public boolean isProcessFolderThumbs() {
            return folderThumbDim != null;
        }

        @Unbound
        public boolean isIncludeHiddenObjectsInViews() {
            return false;
        }

        /**
         * A link to an object inside the album is made as that object.
         */
        public boolean isLinkInternally(AlbumObject ao) {
            // True only for links that point inside the album.
            return ao.isLink() && ao.isInternalLink();
        }

        public String getTargetName(File file) {
            return getTargetName(file.getName());
        }

        public String getTargetThumbName(File file) {
            // The thumbnail name is the prefix plus the target name, e.g. "" and "a.gif" give
            // "a.png".
            return thumbnailPrefix + getTargetName(file.getName());
        }

        BufferedImage processFilters(FilterPipeline pipeline, BufferedImage im, AlbumObject ao, Scope vars, int stage) {
            // The scale comes from the stage: image scale up to stage 3, thumbnail scale after.
            return processFilters(pipeline, im, ao, vars, stage, getScaleForStage(stage));
        }

        /**
         * Runs the object's own filters (before scaling at stage 1, after it at stage 2), then the
         * album's filters of the stage.
         */
        BufferedImage processFilters(FilterPipeline pipeline, BufferedImage im, AlbumObject ao, Scope vars, int stage, float scale) {
            // The scale is stored for filters to read, then the object pipeline runs at stages 1
            // and 2 and the album filters of the stage follow.
            vars.put("scale", scale);
            if (pipeline != null && stage == 1)
                im = pipeline.processPrescaleFilters(im);
            else if (pipeline != null && stage == 2)
                im = pipeline.processPostscaleFilters(im);
            return processFilters((FilterRenderer) null, im, vars, stage);
        }

        Dimension getFilteredSize(FilterPipeline pipeline, Variant variant, Dimension size, Scope vars, int stage) {
            // Mirrors the method above for sizes, taking the scale from the variant.
            vars.put("scale", variant.getScale());
            if (pipeline != null && stage == 1)
                size = pipeline.getPrescaleFilteredSize(size);
            else if (pipeline != null && stage == 2)
                size = pipeline.getPostscaleFilteredSize(size);
            return getFilteredSize((FilterRenderer) null, size, vars, stage);
        }

}
