package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dradedex.io.ChainedDirectory;

/**
 * Launcher of mileNix. Builds the class loader that sees the plugins directories and the jars of
 * the extension directories, and starts {@link MileNix}.
 */
public class Main {

  private static ClassLoader milenixClassLoader;

  public static void main(String[] args) {
    MileNix.main(args);
  }

  /**
   * Returns the class loader for plugins, image filters and other extensions: the plugins
   * directories (user configuration first, then the program directory) and the .jar, .zip and
   * .jaext files of the ext directories, with the application class loader as parent.
   */
  public static synchronized ClassLoader getMileNixClassLoader() {
    if (milenixClassLoader == null) {
      Config cfg = Config.getConfig();
      List<URL> urls = new ArrayList<URL>();
      try {
        for (ChainedDirectory dir = cfg.chainedPluginsDir; dir != null; dir = dir.getBackgroundDirectory()) {
          if (dir.exists())
            urls.add(dir.getDirectory().toURI().toURL());
        }
        // The ext chain lists the archives of all its directories, the user's shadowing the program's.
        urls.addAll(buildURLList(cfg.chainedExtDir));
      }
      catch (MalformedURLException ex) {
        throw new RuntimeException(ex);
      }
      milenixClassLoader = new URLClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());
    }
    return milenixClassLoader;
  }

  /**
   * Lists the archives (.jar, .zip, .jaext) of a directory as URLs, sorted by name.
   *
   * @param dir the directory to scan; a missing directory gives an empty list
   */
  public static List<URL> buildURLList(File dir) throws MalformedURLException {
    List<URL> urls = new ArrayList<URL>();
    File[] files = dir.listFiles(new FileFilter() {
      public boolean accept(File f) {
        String s = f.getName().toLowerCase();
        return f.isFile() && (s.endsWith(".jar") || s.endsWith(".zip") || s.endsWith(PluginManager.MILENIX_PLUGIN_TYPE));
      }
    });
    if (files != null) {
      Arrays.sort(files);
      for (File f : files)
        urls.add(f.toURI().toURL());
    }
    return urls;
  }
}
