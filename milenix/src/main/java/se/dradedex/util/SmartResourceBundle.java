/*
 * Loads resource bundles from .properties files, either in a directory or beside a class, with one
 * map for each locale level. Each level that is found gets the previously found, less specific
 * level as its parent, and the most specific one is returned. getObject looks a key up in that
 * bundle and then along its parents.
 */
package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

public class SmartResourceBundle implements Serializable {

  /**
   * Initial capacity of the list of bundle names to search.
   */
  private static final int MAX_BUNDLES_SEARCHED = 3;
  /**
   * Values are expected to be String or String[], as the accessors cast them; a value of another
   * type throws ClassCastException.
   */
  protected Map resources = new HashMap();
  protected SmartResourceBundle parent = null;
  private Locale locale = null;

  protected SmartResourceBundle() {
  }

  // Translator accessors
  public final String getString(String key)
      throws MissingResourceException, ClassCastException {
    return (String) getObject(key);
  }

  public final String[] getStringArray(String key)
      throws MissingResourceException, ClassCastException {
    return (String[]) getObject(key);
  }

  /**
   * Checks only this level, not the parents, so a key inherited from the base file counts as
   * untranslated.
   */
  public final boolean isTranslated(String key) {
    return resources.containsKey(key);
  }

  public final Object getObject(String key)
      throws MissingResourceException {
    // A null value is treated as missing and looked up in the parent chain.
    Object obj = resources.get(key);
    if (obj == null) {
      if (parent != null)
        obj = parent.getObject(key);
      if (obj == null) {
        throw new MissingResourceException("Can't find resource for bundle " +
            getClass().getName() + ", key " + key,
            getClass().getName(),
            key);
      }
    }
    return obj;
  }

  public Locale getLocale() {
    return locale;
  }

  protected void setParent(SmartResourceBundle parent) {
    this.parent = parent;
  }

  public static SmartResourceBundle getBundle(File dir, String baseName) {
    return getBundle(dir, baseName, Locale.getDefault());
  }

  /**
   * Names run from the base name to the most specific variant. A missing file is skipped, and the
   * next file found takes the last one found as its parent. With files msg and msg_de for locale
   * de_DE, the result is msg_de with parent msg and locale de_DE; the locale stays null when only
   * the base file exists.
   */
  public static SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {
    Vector names = calculateBundleNames(baseName, locale);
    SmartResourceBundle bundle = null;
    SmartResourceBundle last = null;
    try {
      for (int i = 0; i < names.size(); i++) {
        File bundleFile = new File(dir, names.get(i) + ".properties");

        if (bundleFile.exists()) {
          bundle = new SmartResourceBundle();
          bundle.resources = IO.readMapFile(bundleFile);
          if (i > 0)
            bundle.locale = locale;
          bundle.setParent(last);
          last = bundle;
        }
      }
      // Reached only when no candidate file exists; the message names the base-name file.
      if (bundle == null) {
        throw new MissingResourceException("Resource file: "
            + new File(dir, names.get(0) + ".properties").
            getAbsolutePath(),
            null,
            null);
      }
      return bundle;
    } catch (IOException ex) {
      throw new MissingResourceException("Cannot read bundle file: " + ex, baseName, null);
    }
  }

  public final static SmartResourceBundle getBundle(Class caller, String baseName) {
    return getBundle(caller, baseName, Locale.getDefault());
  }

  public static final SmartResourceBundle getBundle(Class callerClass, String baseName, Locale locale) {
    Vector names = calculateBundleNames(baseName, locale);
    SmartResourceBundle bundle = null;
    SmartResourceBundle last = null;
    File base = null;

    try {
      // getResource("") is the URL of the class's package directory. Inside a jar, its path looks
      // like file:/x/app.jar!/se/dradedex/util/, which is reopened as a file URL; with ".jar!"
      // removed and escapes such as %20 decoded, it becomes /x/app/se/dradedex/util/, a directory
      // beside the jar.
      URL baseURL = callerClass.getResource("");
      if (!baseURL.getProtocol().equals("file"))
        baseURL = new URL(baseURL.getPath());
      if (baseURL.getProtocol().equals("file")) {
        base = new File(URLDecoder.decode(baseURL.getPath().replaceAll(".jar!", ""), "UTF-8"));
      }
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    } catch (MalformedURLException ex) {
      throw new RuntimeException(ex);
    }
    try {
      for (int i = 0; i < names.size(); i++) {
        InputStream is;
        File f;
        // A file in that directory wins over the class-path resource of the same name; a name
        // found in neither place is skipped.
        if ((base != null) &&
            ((f = new File(base, names.get(i) + ".properties")).exists())) {
          is = new FileInputStream(f);
        } else {
          is = callerClass.getResourceAsStream(names.get(i) + ".properties");
          if (is == null)
            continue;
        }
        // The whole stream is read into memory in 64 KiB chunks before IO.readMap is given the
        // bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte bufArray[] = new byte[65536];
        while (true) {
          int bytesRead = is.read(bufArray);
          if (bytesRead == -1) {
            break;
          }
          bos.write(bufArray, 0, bytesRead);
        }
        is.close();
        bos.close();
        bundle = new SmartResourceBundle();
        bundle.resources = IO.readMap(bos.toByteArray());
        if (i > 0)
          bundle.locale = locale;
        bundle.setParent(last);
        last = bundle;
      }
      if (bundle == null) {
        throw new MissingResourceException("Resource: " + callerClass.getName() + ": " + baseName + ".properties",
            null, null);
      }
      return bundle;
    } catch (IOException ex) {
      throw new MissingResourceException("Cannot read bundle: " + ex, baseName, null);
    }
  }

  /**
   * Builds the bundle names to search, from the base name up to the most
   * specific locale variant.
   */
  private static Vector calculateBundleNames(String baseName, Locale locale) {

    // For base msg and locale en_US the names are msg, msg_en and msg_en_US. An empty language
    // still adds its underscore, so a locale with only the country US gives msg and msg__US.
    Vector result = new Vector(MAX_BUNDLES_SEARCHED);
    String language = locale.getLanguage();
    int languageLength = language.length();
    String country = locale.getCountry();
    int countryLength = country.length();
    String variant = locale.getVariant();
    int variantLength = variant.length();

    // An empty locale yields only the base name.
    if ((languageLength + countryLength + variantLength) == 0) {
      result.addElement(baseName);
      return result;
    }
    StringBuilder bundleName = new StringBuilder(baseName);
    result.addElement(bundleName.toString());

    bundleName.append('_');
    bundleName.append(language);
    if (languageLength > 0) {
      result.addElement(bundleName.toString());
    }

    if ((countryLength + variantLength) == 0) {
      return result;
    }
    bundleName.append('_');
    bundleName.append(country);
    if (countryLength > 0) {
      result.addElement(bundleName.toString());
    }

    if (variantLength == 0) {
      return result;
    }
    bundleName.append('_');
    bundleName.append(variant);
    result.addElement(bundleName.toString());

    return result;
  }

  /**
   * Without a parent, the live key set of this level's map is returned; with one, a new set joins
   * the parent's keys with these.
   */
  public Set<String> getKeys() {
    if (parent != null) {
      Set allKeys = new HashSet(parent.getKeys());

      allKeys.addAll(resources.keySet());
      return allKeys;
    } else {
      return resources.keySet();
    }
  }

  public static void main(String[] args) {
  }
}
