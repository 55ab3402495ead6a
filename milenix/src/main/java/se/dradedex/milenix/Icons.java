package se.dradedex.milenix;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.component.DeferredJSVGIcon;
import se.dradedex.component.DeferredRemoteSVGIcon;

/**
 * Icons of the program. Two ways of naming them: keys of the icon pack's properties file
 * ({@link #getIcon(String)}, e.g. "small.dor"), and names of SVG icons under /icons/svg/
 * ({@link #small(String)}, {@link #get(String, int)} ..., e.g. "undo"; a name ending in ".svg" is a
 * path below /icons/svg/, e.g. "16x16/upload.svg").
 */
public class Icons {
  private static final String ICON_PROPERTIES_FILE = "icons.properties";
  private static final String SVG_PATH = "/icons/svg/";

  /** Sizes of the named SVG icons. */
  public static final int SMALLER_SIZE = 12, SMALL_SIZE = 16, TOOLBAR_SIZE = 20, BIG_SIZE = 24;
  private static String iconPackName = "standard";

  private static Properties properties;
 
  public static ImageIcon getIcon(String key) {
    return new ImageIcon(getIconResource(key));
  }

  public static URL getIconResource(String key) {
    // Every key must have an entry in the icon pack's properties file. The entry is a path
    // relative to /icons/<pack>/.
    String path = getProperties().getProperty(key);
    if (path == null)
      throw new RuntimeException("No icon set in properties file for key="+key);
    path = "/icons/"+iconPackName+"/"+path;
    try {
      URL url = Icons.class.getResource(path);
      if (url == null)
        throw new RuntimeException("Icon not found for path="+path);
      return url;
    }
    catch (NullPointerException e) {
      throw new RuntimeException("Icon not found for path="+path, e);
    }
  }
  
  public static Image getImage(String key) {
    return getIcon(key).getImage();
  }

  public static void setIconPack(String name) {
    try {
      // Clears the cached properties and reloads them at once, so an unknown pack name fails here
      // rather than at the first icon lookup.
      iconPackName = name;
      properties = null;
      getProperties();
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to set iconpack="+name, e);
    }
  }

  private static Properties getProperties() {
    // Loaded lazily from the current pack and cached until the pack changes.
    if (properties == null) {
      try {
        Properties loaded = new Properties();
        String fileName = "/icons/"+iconPackName+"/"+ICON_PROPERTIES_FILE;
        try (InputStream in = Icons.class.getResourceAsStream(fileName)) {
          if (in == null)
            throw new IOException("Resource not found: "+fileName);
          loaded.load(in);
        }
        properties = loaded;
      }
      catch (IOException e) {
        throw new RuntimeException("Property file for icons not found", e);
      }
    }
    return properties;
  }

  /**
   * Returns the named SVG icon at its natural size.
   */
  public static Icon get(String name) {
    return get(name, -1);
  }

  /**
   * Returns the named SVG icon scaled to size x size pixels (natural size if size &lt;= 0).
   */
  public static Icon get(String name, int size) {
    String path = SVG_PATH + (name.endsWith(".svg") ? name : name + ".svg");
    return get(Icons.class, path, size);
  }

  /**
   * Returns an SVG icon found as a resource relative to the given class, scaled to size x size
   * pixels (natural size if size &lt;= 0).
   */
  public static Icon get(Class<?> resourceClass, String name, int size) {
    DeferredJSVGIcon icon = new DeferredJSVGIcon(resourceClass, name);
    if (size > 0)
      icon.setIconSize(size, size);
    return icon;
  }

  /**
   * Returns an SVG icon loaded from the given address when first painted.
   */
  public static Icon get(URL url) {
    return new DeferredRemoteSVGIcon(url);
  }

  public static Icon smaller(String name) {
    return get(name, SMALLER_SIZE);
  }

  public static Icon small(String name) {
    return get(name, SMALL_SIZE);
  }

  public static Icon toolbar(String name) {
    return get(name, TOOLBAR_SIZE);
  }

  public static Icon big(String name) {
    return get(name, BIG_SIZE);
  }
}
