package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import se.dradedex.util.IO;
import se.dradedex.util.VersionNumber;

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
    public static final String MAKE_WEB_LOCATION_SLIDES = "makeWebLocationSlides";
    public static final String EDITABLE_THEME_IMAGE_SIZE = "editableThemeImageSize";
    public static final String SEPARATE_THEME_IMAGE = "separateThemeImage";
    public static final String SEPARATE_DESCRIPTION = "separateDescription";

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
     * Reads the properties of a skin that is not unpacked, like a skin.properties entry of a skin
     * archive. Such properties cannot be saved.
     */
    public SkinProperties(InputStream in) throws IOException {
        theMap = IO.readMap(in.readAllBytes());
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
     * @return the skin's version, "0" when skin.properties gives none
     */
    public VersionNumber getVersion() {
        return new VersionNumber(getProperty(VERSION, "0"));
    }

    /**
     * See if web locations (links) get slide pages of their own. Default is false.
     */
    public boolean isMakeWebLocationSlides() {
        return "true".equals(theMap.get(MAKE_WEB_LOCATION_SLIDES));
    }

    /**
     * See if the user may change the size of the folders' theme images. Default is false.
     */
    public boolean isEditableThemeImageSize() {
        return "true".equals(theMap.get(EDITABLE_THEME_IMAGE_SIZE));
    }

    /**
     * See if a folder's theme image is chosen apart from its thumbnail. Default is false.
     */
    public boolean isSeparateThemeImage() {
        return "true".equals(theMap.get(SEPARATE_THEME_IMAGE));
    }

    /**
     * See if a folder's description is kept apart from its comment. Default is false.
     */
    public boolean isSeparateDescription() {
        return "true".equals(theMap.get(SEPARATE_DESCRIPTION));
    }

    /**
     * Asks the skin site what it knows of this skin (its latest version and whether it uses
     * Flash), in the reply format the skin update check reads.
     *
     * @throws IOException if the site gives no skin info address or cannot be read
     */
    public RepositoryProperties getRepositoryProperties() throws IOException {
        String skinInfoURL = MileNixSite.getInstance().getSkinInfoUrl();
        if (skinInfoURL == null || file == null)
            throw new IOException("No skin information available");
        URL u = new URL(IO.combinePaths(skinInfoURL, IO.urlEncode(file.getParentFile().getName())));
        try (InputStream is = u.openStream()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node skin = (Node) xpath.evaluate("/reply/skin", dbf.newDocumentBuilder().parse(is), XPathConstants.NODE);
            if (skin == null)
                throw new IOException("Skin not known by the skin site");
            // The reply's date is in the Swedish short format, shown in the long format of the
            // default locale
            String lastUpdated = DateFormat.getDateInstance(DateFormat.LONG).format(
                    DateFormat.getDateInstance(DateFormat.SHORT, new Locale("sv")).parse(xpath.evaluate("last-updated", skin)));
            return new RepositoryProperties(new VersionNumber(xpath.evaluate("current-version", skin)),
                    lastUpdated, "true".equals(xpath.evaluate("uses-flash", skin)));
        } catch (Exception ex) {
            throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
        }
    }

    /**
     * What the skin site tells of a skin.
     */
    public static class RepositoryProperties {
        private final VersionNumber currentVersion;
        private final String formattedLastUpdated;
        private final boolean usesFlash;

        RepositoryProperties(VersionNumber currentVersion, String formattedLastUpdated, boolean usesFlash) {
            this.currentVersion = currentVersion;
            this.formattedLastUpdated = formattedLastUpdated;
            this.usesFlash = usesFlash;
        }

        public VersionNumber getCurrentVersion() {
            return currentVersion;
        }

        public String getFormattedLastUpdated() {
            return formattedLastUpdated;
        }

        public boolean isUsesFlash() {
            return usesFlash;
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
