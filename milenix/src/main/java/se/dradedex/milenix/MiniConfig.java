package se.dradedex.milenix;

import java.io.File;

/**
 * The few locations that must be known before {@link Config} can be built: the per-user
 * configuration directory (chained in front of the program directory by Config) and the program
 * directory. Depends on nothing else, so it can be used first.
 */
public class MiniConfig {

  private static MiniConfig theMiniConfig;

  /** The per-user configuration directory, created on first use. */
  public final File configDir;

  /** The program directory (holding skins/, plugins/, tools/, system/ ...). */
  public final File progDir;

  private MiniConfig() {
    String os = System.getProperty("os.name", "").toLowerCase();
    File home = new File(System.getProperty("user.home"));
    if (os.startsWith("mac"))
      configDir = new File(home, "Library/Application Support/mileNix");
    else if (os.startsWith("windows") && System.getenv("APPDATA") != null)
      configDir = new File(System.getenv("APPDATA"), "mileNix");
    else
      configDir = new File(home, ".milenix");
    configDir.mkdirs();

    // Same search as Config: the working directory when it holds skins and plugins, else the
    // installation directory property, else the folder of the jar on the class path.
    File dir = new File("").getAbsoluteFile();
    if (!(new File(dir, "skins").exists() && new File(dir, "plugins").exists())) {
      String instDirName = System.getProperty("milenix.installation.dir");
      File classPath = new File(System.getProperty("java.class.path"));
      if (instDirName != null)
        dir = new File(instDirName);
      else if (classPath.exists())
        dir = classPath.getAbsoluteFile().getParentFile();
    }
    progDir = dir;
  }

  public static synchronized MiniConfig getMiniConfig() {
    if (theMiniConfig == null) {
      theMiniConfig = new MiniConfig();
    }
    return theMiniConfig;
  }
}
