package se.dradedex.milenix;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;

public class Icons {
  private static final String ICON_PROPERTIES_FILE = "icons.properties";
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
      return Icons.class.getResource(path);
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
        properties = new Properties();
        String fileName = "/icons/"+iconPackName+"/"+ICON_PROPERTIES_FILE;
        InputStream in = Icons.class.getResourceAsStream(fileName);
        properties.load(in);
      }
      catch (IOException e) {
        throw new RuntimeException("Property file for icons not found", e);
      }
    }
    return properties;
  }

}
