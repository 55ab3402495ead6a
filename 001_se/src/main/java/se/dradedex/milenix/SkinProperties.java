package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

/**
 * This class retrieves properties from the skin, as defined in skin.properties.
 * The skin property file is optional, but highly recommended. This class
 * defines the keys for the various features that can be set.
 */
public class SkinProperties {

    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String USERNAME = "username";
    public static final String COMPANY = "company";
    public static final String VERSION = "version";
    public static final String CREATION_DATE = "creationDate";
    public static final String LAST_MODIFIED_DATE = "lastModifiedDate";
    public static final String DESCRIPTION = "description";
    public static final String HOME_PAGE = "homePage";
    public static final String SUPPORT_FORUM = "supportForum";
    public static final String REQUIRED_MILENIX_VERSION = "requiredMilenixVersion";
    public static final String REQUIRED_JAVA_VERSION = "requiredJavaVersion";
    public static final String AUTO_WIDGET_INJECTION = "autoWidgetInjection";
    public static final String TRUE_ORIGINAL_PATH = "trueOriginalPath";
    public static final String COMPATIBILITY_MODE = "compatibilityMode";

    // Force full site support
    public static final String FULL_SITE_SUPPORT = "fullSiteSupport";

    // Prevent Copy
    public static final String PREVENT_COPY = "preventCopy";

    /**
     * Stays empty when skin.properties is missing or unreadable, so every getter then returns its
     * default.
     */
    private Map<String, String> theMap = new HashMap<String, String>();
    private File file;

    /**
     * A read failure is only logged; the object is still usable, with no properties.
     */
    public SkinProperties(File skinDir) {
        file = new File(skinDir, "skin.properties");
        if (file.exists()) {
            try {
                theMap = IO.readMapFile(file);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Save changes to file
     */
    public void save() throws IOException {
        // Writes to skinDir/skin.properties even if that file did not exist on load.
        IO.writeMapFile(theMap, file);
    }

    /**
     * @return value, or null if not found
     */
    public String getProperty(String key) {
        return theMap.get(key);
    }

    /**
     * @return value, or default value
     */
    public String getProperty(String key, String def) {
        String value = theMap.get(key);
        return value != null ? value : def;
    }

    /**
     * Returns the backing map itself, so changes made through it are written by save().
     */
    public Map<String, String> getProperties() {
        return theMap;
    }

    public void setProperty(String key, String value) {
        theMap.put(key, value);
    }

    /**
     * See if compatibility mode has been defined in skin.properties
     *
     * @return true if skin had been built with old skin version
     */
    public boolean isCompatibilityMode() {
        // Only the exact lowercase string "true" enables this; a missing key or any other value
        // means false.
        String s = theMap.get(COMPATIBILITY_MODE);
        return "true".equals(s);
    }

    /**
     * See if mileNix should automatically inject the widget script into the
     * skin. Default is true.
     */
    public boolean isAutoWidgetInjection() {
        // Only the exact string "false" disables injection; a missing key or any other value keeps
        // it on.
        String s = theMap.get(AUTO_WIDGET_INJECTION);
        if ("false".equals(s)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * See if updated original paths are used.
     *
     * @return true if original paths point to root of album dir, false if original paths were relative to dir of current slide
     */
    public boolean isTrueOriginalPath() {
        // Only the exact lowercase string "true" enables this.
        String s = theMap.get(TRUE_ORIGINAL_PATH);
        return "true".equals(s);
    }
}
