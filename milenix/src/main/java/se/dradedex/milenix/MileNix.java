package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;

/**
 * Starts the mileNix user interface.
 *
 * <P>Usage: <code>java se.dradedex.milenix.MileNix [project file]</code>
 */
public class MileNix {

  /** The logger of mileNix. Its level follows {@link Config#setDebugMode}. */
  public static final Logger logger = Logger.getLogger("se.dradedex.milenix");

  /** The main window, set once it is shown. */
  public static MileNixFrame mainFrame;

  /** Becomes <code>true</code> once the main window is up. */
  public static volatile boolean initialized = false;

  /**
   * Held while the main window is being set up. Album making and skin onload scripts
   * synchronize on it, so they wait until start-up is complete.
   */
  public static final Object initializedOkMonitor = new Object();

  /** Values shared across the program for the length of a session. */
  private static final Map<String, Object> globals = new HashMap<String, Object>();

  private MileNix() {
  }

  public static void main(String[] args) {
    // Mac system properties must be set before the first window is created.
    if (Platform.isMac()) {
      try {
        new SpecialMacHandler();
      }
      catch (Throwable t) {
        // The Apple extensions are not reachable on every Java version
        logger.warning("Mac application events unavailable: " + t);
      }
    }

    synchronized (initializedOkMonitor) {
      Config cfg = Config.getConfig();
      try {
        // The user's choices of look and feel and language are stored in the defaults project
        File defaults = MileNixFrame.defaultProjectFile;
        if (defaults.exists())
          BeanBinder.setProperties(cfg, IO.readPropertyFile(defaults));
      }
      catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
      logger.setLevel(cfg.isDebugMode() ? java.util.logging.Level.FINE : java.util.logging.Level.WARNING);
      try {
        UIManager.setLookAndFeel(cfg.getLookAndFeel());
      }
      catch (Exception ex) {
        logger.warning("Can't set look and feel " + cfg.getLookAndFeel() + ": " + ex);
      }
      // Loads the text bundle for the chosen language
      cfg.setLanguage(cfg.getLanguage());

      MileNixContext.getInstance();
      PluginManager.loadPlugins();
      PluginManager.initPlugins();

      File projectFile = null;
      for (String arg : args) {
        if (!arg.startsWith("-"))
          projectFile = new File(arg).getAbsoluteFile();
      }
      MileNixFrame frame = new MileNixFrame(projectFile);
      frame.packThis();
      frame.setVisible(true);
      mainFrame = frame;
      TextEditor.install(new JTextEditorFrame());
      // The background sign-in, or the check of a remembered licence
      SignInManager.getInstance().onStart();
      initialized = true;
    }
  }

  /**
   * Returns the unique id of this installation, created and stored in the user preferences on
   * first use.
   */
  public static synchronized String getGUID() {
    Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
    String guid = prefs.get("guid", null);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      prefs.put("guid", guid);
    }
    return guid;
  }

  /**
   * Returns a session wide value, such as "cancelledPromotions" (the set of promotions the user
   * has closed), or <code>null</code> if none has been set.
   */
  public static synchronized Object getGlobal(String name) {
    return globals.get(name);
  }

  /**
   * Writes the stack traces of all threads to thread-dump.txt in the configuration directory.
   */
  public static void dumpThreads() {
    File f = new File(MiniConfig.getMiniConfig().configDir, "thread-dump.txt");
    try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
        Thread t = e.getKey();
        out.println("\"" + t.getName() + "\"" + (t.isDaemon() ? " daemon" : "") + " prio=" + t.getPriority() + " " + t.getState());
        for (StackTraceElement el : e.getValue())
          out.println("\tat " + el);
        out.println();
      }
      logger.warning("Thread dump written to " + f);
    }
    catch (IOException ex) {
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Indicates if the look and feel in use is the one of the operating system.
   */
  public static boolean isUsingSystemLAF() {
    return UIManager.getLookAndFeel() != null &&
        UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
  }
}
