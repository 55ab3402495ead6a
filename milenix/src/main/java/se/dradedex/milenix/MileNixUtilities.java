package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.Item;

/**
 * A collection of utility methods.
 */
public class MileNixUtilities {
  /**
   * Import a project file, converting old settings.
   */
  static Properties importProject(File projectFile) throws IOException {
    projectFile = projectFile.getAbsoluteFile();
    Properties props = IO.readPropertyFile(projectFile);
    if (!projectFile.equals(MileNixFrame.defaultProjectFile) &&
      (!props.containsKey("directory") ||
       "true".equals(props.getProperty("ignoreDirectory")))) {
      props.setProperty("directory", projectFile.getParentFile().getAbsolutePath());
    }
    // Convert the old sameDirectory setting
    if ("true".equals(props.get("sameDirectory"))) {
      String directory = props.getProperty("directory");
      if (directory != null) {
        props.put("outputDirectory", directory);
        props.remove("sameDirectory");
      }
    }

    // Convert old skin specific home page links
    if (!props.containsKey("homepageAddress")) {
      String upLinkUrl;
      if ("true".equals(props.getProperty("skin.useUplink"))) {
        if ((upLinkUrl = props.getProperty("skin.uplinkUrl")) != null) {
          props.setProperty("homepageAddress", upLinkUrl);
        }
      } else {
        if ((upLinkUrl = props.getProperty("skin.upLinkMain")) != null) {
          props.setProperty("homepageAddress", upLinkUrl);
        }
      }
      String text;
      if ((text = props.getProperty("skin.upLinkMainTxtA")) != null) {
        props.setProperty("homepageLinkText", text);
      }
      if ((upLinkUrl = props.getProperty("skin.uplinkURL")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      if ((upLinkUrl = props.getProperty("skin.homeLink")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      if ((upLinkUrl = props.getProperty("skin.homePageURL")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      if ((text = props.getProperty("skin.homePageLinkText")) != null) {
        props.setProperty("homepageLinkText", text);
      }
    }
    return props;
  }

  private MileNixUtilities() {
  }
  
  /**
   * Fill a drop down list with the file and directory names in a directory.
   */
  public static void fillCombo(final JComboBox combo, File dir, FileFilter filter) {
    if (!dir.isDirectory()) {
      return;
    }
    fillCombo(combo, new ChainedDirectory(dir), filter);
  }

  /**
   * Fill a drop down list with the file and directory names in a directory.
   */
  public static void fillCombo(final JComboBox combo, ChainedDirectory dir, FileFilter filter) {
    File[] files = dir.listFiles(filter);
    Arrays.sort(files, new Comparator() {
        public int compare(Object o1, Object o2) {
          return String.CASE_INSENSITIVE_ORDER.compare(((File) o1).getName(), ((File) o2).getName());
        }
      });
    for (File f : files) {
      if (f.getName().toLowerCase().endsWith(".css")) {
        combo.addItem(new Item(f.getName(), IO.baseName(f)));
      } else {
        combo.addItem(f.getName());
      }
    }
  }

  /**
   * Export the user variables to the user. The "user." prefix is removed.
   */
  public static Map getUserVariables(Properties props) {
    return getPrefixedVariables(props, "user.");
  }

  /**
   * Export the skin variables to the user. The "skin." prefix is removed.
   */
  public static Map getSkinVariables(Properties props) {
    return getPrefixedVariables(props, "skin.");
  }

  /**
   * Export the ordinary variables to the user. Ordinary variables have no dot in their name.
   */
  public static Map getOrdinaryVariables(Properties props) {
    Map theMap = new HashMap();
    for (Map.Entry e : props.entrySet()) {
      if (e.getKey().toString().indexOf('.') == -1) {
        theMap.put(e.getKey().toString(), e.getValue().toString());
      }
    }
    return theMap;
  }

  private static Map getPrefixedVariables(Properties props, String prefix) {
    Map theMap = new HashMap();
    for (Map.Entry item : props.entrySet()) {
      String name = item.getKey().toString();
      if (name.startsWith(prefix)) {
        theMap.put(name.substring(prefix.length()), item.getValue().toString());
      }
    }
    return theMap;
  }

  /**
   * Whether the folder contains an included web page.
   */
  public static boolean hasWebPages(AlbumObject folder) {
    if (!folder.isFolder()) {
      return false;
    }
    for (AlbumObject ao : folder.getChildren()) {
      if (ao.getCategory() == Category.webPage && ao.isIncluded()) {
        return true;
      }
    }
    return false;
  }


  /**
   * Recursively find the latest modification time for any file or directory in the folder.
   *
   * It returns the latest modification time of any of the album source files, including folders.
   */
  public static long deepLastModified(AlbumObject folder) throws IOException {
    long lastModified = folder.getLastModified();
    long lm;
    for (AlbumObject ao : folder.getChildren()) {
      lm = ao.getLastModified();
      if (ao.isFolder()) {
        lm = deepLastModified(ao);
      }
      if (lm > lastModified) {
        lastModified = lm;
      }
    }
    return lastModified;
  }

  /**
   * Recursively find the latest modification time like {@link #deepLastModified(AlbumObject)},
   * running the scan in the given pool.
   */
  public static long deepLastModified(AlbumObject folder, ForkJoinPool pool) throws IOException {
    try {
      return pool.submit(() -> deepLastModified(folder)).get();
    }
    catch (InterruptedException ex) {
      throw new OperationAbortedException();
    }
    catch (ExecutionException ex) {
      if (ex.getCause() instanceof IOException)
        throw (IOException)ex.getCause();
      throw new RuntimeException(ex.getCause());
    }
  }

  /**
   * Whether the destination file (made from the source) is missing or older than the source.
   */
  public static boolean isDirty(File dest, AlbumObject source) {
    return !dest.exists() || source.getLastModified() > dest.lastModified();
  }

  /**
   * Returns the object whose image is the folder's theme image: the one chosen for the folder
   * (property "themeImagePath", relative to the folder), else the folder's representing object.
   * Returns <code>null</code> if there is none.
   */
  public static AlbumObject getThemeObject(AlbumObject folder) {
    Object path = folder.getProperties().get("themeImagePath");
    if (path != null) {
      AlbumObject theme = folder.getChild(path.toString());
      if (theme != null)
        return theme;
    }
    return folder.getRepresentingAlbumObject(true);
  }

  /**
   * Counts the included objects of the folder by category, with those of its subfolders if deep.
   */
  public static CategoryCounters countCategories(AlbumObject folder, boolean deep) throws CircularFolderReferenceException {
    CategoryCounters counters = new CategoryCounters();
    List<AlbumObject> included = new java.util.ArrayList<AlbumObject>();
    for (AlbumObject child : folder.getChildren()) {
      if (child.isIncluded())
        included.add(child);
    }
    countCategories(included, counters, deep, new LinkedHashSet<File>());
    return counters;
  }

  /**
   * Adds the given objects to the counters by category, and if deep the included objects of the
   * folders among them. Listeners of the counters may abort the count by throwing
   * OperationAbortedException.
   */
  public static void countCategories(List<AlbumObject> objects, CategoryCounters counters, boolean deep) throws CircularFolderReferenceException {
    countCategories(objects, counters, deep, new LinkedHashSet<File>());
  }

  private static void countCategories(List<AlbumObject> objects, CategoryCounters counters, boolean deep, LinkedHashSet<File> visited) throws CircularFolderReferenceException {
    for (AlbumObject ao : objects) {
      counters.increase(ao.getCategory());
      if (deep && ao.isFolder()) {
        // visited holds the folders of the current path, so a link back into it is a cycle
        File dir = ao.getFile().getAbsoluteFile();
        if (visited.contains(dir))
          throw new CircularFolderReferenceException(dir, visited);
        visited.add(dir);
        List<AlbumObject> included = new java.util.ArrayList<AlbumObject>();
        for (AlbumObject child : ao.getChildren()) {
          if (child.isIncluded())
            included.add(child);
        }
        countCategories(included, counters, true, visited);
        visited.remove(dir);
      }
    }
  }

  /**
   * Runs the code on the event dispatch thread: at once when called from it, else later.
   */
  public static void runOnAWT(Runnable r) {
    if (SwingUtilities.isEventDispatchThread())
      r.run();
    else
      SwingUtilities.invokeLater(r);
  }

  private static ScheduledExecutorService scheduler;

  /**
   * Runs the code once after the delay, on a shared background (daemon) thread.
   */
  public static synchronized ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit) {
    return getScheduler().schedule(r, delay, unit);
  }

  /**
   * Runs the task once on the scheduler thread after the delay.
   */
  public static synchronized <T> ScheduledFuture<T> schedule(Callable<T> c, long delay, TimeUnit unit) {
    return getScheduler().schedule(c, delay, unit);
  }

  private static ScheduledExecutorService getScheduler() {
    if (scheduler == null) {
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread t = new Thread(runnable, "Scheduler");
        t.setDaemon(true);
        return t;
      });
      executor.setRemoveOnCancelPolicy(true);
      scheduler = executor;
    }
    return scheduler;
  }
}
