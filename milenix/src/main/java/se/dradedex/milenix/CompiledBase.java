/*
 * Gives compiled scripts fixed, typed fields read once from the engine's global variables, plus
 * live lookups of any other script variable through get. The constructor copies and casts each
 * value, so later reassigning an entry in the globals map does not change these fields, and an
 * entry of the wrong type throws ClassCastException during construction. out forwards every print
 * call to whichever PrintWriter the script engine currently holds as "out".
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

import se.dradedex.util.SmartResourceBundle;

/**
 * Provides all accessible variables.
 */
public class CompiledBase {

    public final String generator;
    public final String generatorUrl;
    public final String internalVersion;
    public final String styleFile;
    public final String skin;
    public final String style;
    public final int maxImageWidth;
    public final int maxImageHeight;
    public final int maxThumbWidth;
    public final int maxThumbHeight;
    public final int rows;
    public final int cols;
    public final Map application;
    public final Map album;
    public final AlbumBean engine;
    public final MileNixFrame window;
    public final MileNixContext context;
    public final LicenseManager licenseManager;
    public final File programDirectory;
    public final File skinDirectory;
    public final File resDirectory;
    public final File skinResDirectory;
    public final File rootImageDirectory;
    public final File rootOutputDirectory;
    public final String currentDate;
    public final int totalAlbumImages;
    public final String textEncoding;
    public final SmartResourceBundle texts;

    public final AlbumObject rootFolder;
    /**
     * Holds no writer of its own and resolves its target on each call, so it follows the engine
     * when the "out" variable is rebound.
     */
    public final DelegatingPrintWriter out = new DelegatingPrintWriter();
    public final String language;

    /**
     * Reads engine.globalVariables once; each cast requires the entry to be of that type or null.
     * Missing Integer entries become 0, so no "rows" entry gives rows = 0, while missing object
     * entries stay null.
     */
    protected CompiledBase(AlbumBean engine) {
        // Taken from the config rather than from the globals map.
        language = Config.getConfig().getInterpretedLanguage();
        this.engine = engine;
        Map c = engine.globalVariables;
        generator = (String) c.get("generator");
        generatorUrl = (String) c.get("generatorUrl");
        internalVersion = (String) c.get("internalVersion");
        styleFile = (String) c.get("styleFile");
        skin = (String) c.get("skin");
        style = (String) c.get("style");
        maxImageWidth = getInt((Integer) c.get("maxImageWidth"));
        maxImageHeight = getInt((Integer) c.get("maxImageHeight"));
        maxThumbWidth = getInt((Integer) c.get("maxThumbWidth"));
        maxThumbHeight = getInt((Integer) c.get("maxThumbHeight"));
        rows = getInt((Integer) c.get("rows"));
        cols = getInt((Integer) c.get("cols"));
        window = (MileNixFrame) c.get("window");
        context = (MileNixContext) c.get("context");
        licenseManager = (LicenseManager) c.get("licenseManager");
        album = (Map) c.get("album");
        application = (Map) c.get("application");
        programDirectory = (File) c.get("programDirectory");
        skinDirectory = (File) c.get("skinDirectory");
        rootImageDirectory = (File) c.get("rootImageDirectory");
        rootOutputDirectory = (File) c.get("rootOutputDirectory");
        resDirectory = (File) c.get("resDirectory");
        skinResDirectory = (File) c.get("skinResDirectory");
        currentDate = (String) c.get("currentDate");
        totalAlbumImages = getInt((Integer) c.get("totalAlbumImages"));
        textEncoding = (String) c.get("textEncoding");
        texts = (SmartResourceBundle) c.get("texts");
        rootFolder = (AlbumObject) c.get("rootFolder");
    }

    /**
     * Cannot be overridden; it asks the script engine on every call, so it sees values that were
     * set after construction.
     */
    public final Object get(String variable) {
        return getVariable(variable);
    }

    private Object getVariable(String variable) {
        // Picks the pooled script engine for the engine's current script language and reads the
        // named variable from it.
        return ScriptEnginePool.getVar(variable, engine.scriptEnginePool.get(engine.getScriptLanguage()));
    }

    private int getInt(Integer i) {
        return getInt(i, 0);
    }

    private int getInt(Integer i, int def) {
        // Unboxes only when the value is non-null, so an absent entry yields def instead of a
        // NullPointerException.
        return (i != null) ? i : def;
    }

    /**
     * Mirrors the print, println and printf overloads of PrintWriter, and each method fetches the
     * target anew through getOut.
     */
    public class DelegatingPrintWriter {

        public void println(Object x) {
            getOut().println(x);
        }

        public void println(String x) {
            getOut().println(x);
        }

        public void println(char[] x) {
            getOut().println(x);
        }

        public void println(double x) {
            getOut().println(x);
        }

        public void println(float x) {
            getOut().println(x);
        }

        public void println(long x) {
            getOut().println(x);
        }

        public void println(int x) {
            getOut().println(x);
        }

        public void println(char x) {
            getOut().println(x);
        }

        public void println(boolean x) {
            getOut().println(x);
        }

        public void println() {
            getOut().println();
        }

        /**
         * The printf overloads return the underlying PrintWriter, not this delegate, so chained
         * calls go straight to the current writer.
         */
        public PrintWriter printf(Locale l, String format, Object... args) {
            return getOut().printf(l, format, args);
        }

        public PrintWriter printf(String format, Object... args) {
            return getOut().printf(format, args);
        }

        public void print(Object obj) {
            getOut().print(obj);
        }

        public void print(String s) {
            getOut().print(s);
        }

        public void print(char[] s) {
            getOut().print(s);
        }

        public void print(double d) {
            getOut().print(d);
        }

        public void print(float f) {
            getOut().print(f);
        }

        public void print(long l) {
            getOut().print(l);
        }

        public void print(int i) {
            getOut().print(i);
        }

        public void print(char c) {
            getOut().print(c);
        }

        public void print(boolean b) {
            getOut().print(b);
        }

        private PrintWriter getOut() {
            // Whatever the script engine holds as "out" must be a PrintWriter, or this cast
            // throws.
            return (PrintWriter) get("out");
        }
    }

}
