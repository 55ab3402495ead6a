/*
 * Mirrors the variables of the engine's script interpreter into public fields, so callers read
 * them as plain field accesses instead of namespace lookups. The constructor calls quickUpdate,
 * which caches the interpreter's namespace and fills the album-wide fields from
 * engine.globalVariables. updateVars repeats that step and then reads the per-page variables out
 * of the namespace, unwrapping interpreter primitives and turning missing integers into defaults.
 * The fields are snapshots: they change only when updateVars runs, so it has to be called after
 * the interpreter's variables change and before the fields are read. Lookup errors surface as
 * RuntimeException carrying the error's text.
 */
package se.dradedex.milenix;

import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import se.dradedex.util.SmartResourceBundle;

/**
 * Holds copies of the interpreter's variables in plain fields, so they can be
 * read with a field access instead of a namespace lookup.
 */
public class CompiledScript {

	public String generator;
	public String generatorUrl;
	public String internalVersion;
	public String styleFile;
	public String skin;
	public String style;
	public int maxImageWidth;
	public int maxImageHeight;
	public int maxThumbWidth;
	public int maxThumbHeight;
	public int rows;
	public int cols;
	public Map application;
	public Map album;	
	public AlbumBean engine;
	public MileNixFrame window;
	public MileNixContext context;
	public LicenseManager licenseManager;
	public File programDirectory;
	public File skinDirectory;
	public File resDirectory;
	public File skinResDirectory;
	public File rootImageDirectory;
	public File rootOutputDirectory;
	public Map fileVariables;
	public String currentDate;
	public int totalAlbumImages;
	public String textEncoding;
	public SmartResourceBundle texts;
	/**
	 * files and currentObjects are first filled from the engine by quickUpdate, and updateVars
	 * then overwrites them with the interpreter's variables; the fields below are read only from
	 * the namespace, by updateVars.
	 */
	public File[] files;
	public AlbumObject[] currentObjects;
	public AlbumObject currentObject;
	public AlbumObject currentFolder;
	public AlbumObject rootFolder;
	public File currentFile;
	public String resPath;
	public PrintWriter out;
	public Map current;
	public Map local;
	public Map previous;
	public Map next;
	public Map meta;
	public File outputDirectory;
	public File imageDirectory;
	public int totalIndexes;
	public int indexNum;
	public String nextIndexPage;
	public String previousIndexPage;
	public String parentIndexPage;
	public String firstIndexPage;
	public String lastIndexPage;
	public String rootPath;
	public String language;
	public int imageNum;
	public int totalImages;
	public String nextPage;
	public String currentPage;
	public String previousPage;
	public String originalPath;
	public String thumbPath;
	public String closeupPath;
	public String imagePath;
	public String iconPath;
	public int originalWidth;
	public int originalHeight;
	public int imageWidth;
	public int imageHeight;
	public int thumbWidth;
	public int thumbHeight;
	public String fileName;
	public String label;
	
	// The namespace of the interpreter used
	private NameSpace namespace;

	/**
	 * Create a new instance and update the global variables.
	 */
	protected CompiledScript(final AlbumBean engine) {
		// engine must be assigned before quickUpdate runs, because quickUpdate reads
		// engine.globalVariables and engine.interpreter.
		this.engine = engine;
		quickUpdate();
	}

	private void quickUpdate() {
		// The namespace is fetched again on every update, so getVariable always reads from the
		// namespace the interpreter has at that moment.
		Map globals = engine.globalVariables;
		namespace = engine.interpreter.getNameSpace();
		generator = (String)globals.get("generator");
		generatorUrl = (String)globals.get("generatorUrl");
		internalVersion = (String)globals.get("internalVersion");
		styleFile = (String)globals.get("styleFile");
		skin = (String)globals.get("skin");
		style = (String)globals.get("style");
		// getInt turns a missing entry into 0; a value that is not an Integer fails the cast with
		// ClassCastException.
		maxImageWidth = getInt((Integer)globals.get("maxImageWidth"));
		maxImageHeight = getInt((Integer)globals.get("maxImageHeight"));
		maxThumbWidth = getInt((Integer)globals.get("maxThumbWidth"));
		maxThumbHeight = getInt((Integer)globals.get("maxThumbHeight"));
		rows = getInt((Integer)globals.get("rows"));
		cols = getInt((Integer)globals.get("cols"));
		
		// The engine given to the constructor is replaced by the one stored under "engine", and
		// the steps below read currentObjects and fileVariables from this replacement.
		engine = (AlbumBean)globals.get("engine");
		window = (MileNixFrame)globals.get("window");
		context = (MileNixContext)globals.get("context");
		licenseManager = (LicenseManager)globals.get("licenseManager");
		album = (Map)globals.get("album");
		application = (Map)globals.get("application");
		programDirectory = (File)globals.get("programDirectory");
		skinDirectory = (File)globals.get("skinDirectory");
		rootImageDirectory = (File)globals.get("rootImageDirectory");
		rootOutputDirectory = (File)globals.get("rootOutputDirectory");
		resDirectory = (File)globals.get("resDirectory");
		skinResDirectory = (File)globals.get("skinResDirectory");
		currentDate = (String)globals.get("currentDate");
		totalAlbumImages = getInt((Integer)globals.get("totalAlbumImages"));
		textEncoding = (String)globals.get("textEncoding");
		texts = (SmartResourceBundle)globals.get("texts");
		currentObjects = engine.currentObjects;
		rootFolder = (AlbumObject)globals.get("rootFolder");
		// files is derived from the same engine.currentObjects array as currentObjects, so the two
		// stay in step until updateVars overwrites both.
		files = AlbumBean.toFileArray(engine.currentObjects);
		fileVariables = engine.fileVariables;
	}
	
	/**
	 * Update all variables with the current values of the interpreter.
	 */
	public void updateVars() {
		// quickUpdate runs first so the namespace and the album-wide fields are current before the
		// per-page lookups below.
		quickUpdate();
		try {
			out = (PrintWriter)getVariable("out");		
			currentObjects = (AlbumObject[])getVariable("currentObjects");
			files = (File[])getVariable("files");
			resPath = (String)getVariable("resPath");
			current = (Map)getVariable("current");
			currentObject = (AlbumObject)getVariable("currentObject");
			currentFolder = (AlbumObject)getVariable("currentFolder");
			local = (Map)getVariable("local");
			previous = (Map)getVariable("previous");
			next = (Map)getVariable("next");
			meta = (Map)getVariable("meta");
			outputDirectory = (File)getVariable("outputDirectory");
			imageDirectory = (File)getVariable("imageDirectory");
			// totalIndexes and indexNum default to 1 when unset, so a page with no index
			// information counts as index 1 of 1; the other page integers default to 0.
			totalIndexes = getInt((Integer)getVariable("totalIndexes"), 1);
			indexNum = getInt((Integer)getVariable("indexNum"), 1);
			nextIndexPage = (String)getVariable("nextIndexPage");
			previousIndexPage = (String)getVariable("previousIndexPage");
			parentIndexPage = (String)getVariable("parentIndexPage");
			firstIndexPage = (String)getVariable("firstIndexPage");
			lastIndexPage = (String)getVariable("lastIndexPage");
			rootPath = (String)getVariable("rootPath");
			language = (String)getVariable("language");
			imageNum = getInt((Integer)getVariable("imageNum"), 0);
			currentFile = (File)getVariable("currentFile");
			originalWidth = getInt((Integer)getVariable("originalWidth"), 0);
			originalHeight = getInt((Integer)getVariable("originalHeight"), 0);
			imageWidth = getInt((Integer)getVariable("imageWidth"), 0);
			imageHeight = getInt((Integer)getVariable("imageHeight"), 0);
			thumbWidth = getInt((Integer)getVariable("thumbWidth"), 0);
			thumbHeight = getInt((Integer)getVariable("thumbHeight"), 0);
			// Uses the one-argument getInt, so an unset totalImages becomes 0.
			totalImages = getInt((Integer)getVariable("totalImages"));
			nextPage = (String)getVariable("nextPage");
			currentPage = (String)getVariable("currentPage");
			previousPage = (String)getVariable("previousPage");
			originalPath = (String)getVariable("originalPath");
			thumbPath = (String)getVariable("thumbPath");
			closeupPath = (String)getVariable("closeupPath");
			imagePath = (String)getVariable("imagePath");
			iconPath = (String)getVariable("iconPath");
			fileName = (String)getVariable("fileName");
			label = (String)getVariable("label");
		} catch (UtilEvalError err) {
			// Only the error's text is kept in the unchecked exception; the UtilEvalError is not
			// attached as its cause.
			throw new RuntimeException(err.toString());
		}
	}
	
	/**
	 * Get a variable from the interpreter's namespace. If it fails, it throws a
	 * generated RuntimeException.
	 * 
	 * @param variable Name of variable
	 * @return The variable
	 */
	public Object get(String variable) {
		// Single lookup by name, for variables that have no field here or that must be read
		// without a full updateVars.
		try {
			return getVariable(variable);
		} catch (UtilEvalError ex) {
			throw new RuntimeException(ex.toString());
		}
	}	
	
	/**
	 * Shared by get and updateVars; it returns the value as the interpreter holds it at call time,
	 * not the cached field.
	 */
	private Object getVariable(String variable) throws UtilEvalError {
		Object value = namespace.getVariable(variable);
		// Interpreter-wrapped primitives become boxed Java objects, for example a wrapped int
		// becomes an Integer, which the Integer casts in updateVars depend on.
		return Primitive.unwrap(value);
	}
	
	private int getInt(Integer value) {
		return getInt(value, 0);
	}
	
	private int getInt(Integer value, int def) {
		// null stands for an unset variable and yields def; for example getInt(null, 1) gives 1
		// and getInt(7, 1) gives 7.
		return value != null ? value.intValue() : def;
	}
	
}
