package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;

/**
 * Using a simple naming convention this class scans for plugin classes.
 * A class is configured as a plug-in if its name ends with "Plugin"
 * and it implements MileNixPlugin or MileNixImageFilter.
 * @see MileNixPlugin
 */
public class PluginManager {
	
	/**
	 * ".class" is 6 characters, which loadPlugins strips to get the class name.
	 */
	private final static String PLUGIN_POSTFIX = "Plugin.class";
	public final static String MILENIX_PLUGIN_TYPE = ".jaext";

	
	/**
	 * Registration order is the order init and onExit are called in.
	 */
	private static List<MileNixPlugin> plugins = new ArrayList<MileNixPlugin>();
	
	
	/**
	 * Scans the plugins directory and the archives in the extensions
	 * directory to find classes whose names end with "Plugin"
	 * and that implement a certain interface.
	 * @see MileNixPlugin
	 */
	static void loadPlugins() {
	    //Load plugins from plugins dir and extensions dir
		loadPlugins(Config.getConfig().pluginsDir, "");
		
		File[] extensionFiles = buildFileList(Config.getConfig().chainedExtDir);
		for(File file : extensionFiles) {
		    loadPlugins(file);
	    }
		
		FilterPluginList.getInstance().sort();

	}
    
    private static File[] buildFileList(File dir) {
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                String s = f.getName().toLowerCase();
                return s.endsWith(".jar") || s.endsWith(".zip") || s.endsWith(MILENIX_PLUGIN_TYPE);
            }
        });
        // listFiles returns null for a missing or unreadable directory, which is treated as empty.
        if(files == null) {
            files = new File[0];
        }
        // Sorting by name makes the archive load order predictable.
        Arrays.sort(files);
        return files;
    }
	
	public static void registerPlugin(MileNixPlugin plugin) {
		plugins.add(plugin);
	}
	
	/**
	 * For example "a/b/FooPlugin.class" becomes "a.b.FooPlugin". Classes listed in the
	 * disabledPlugins preference node are skipped; a missing entry means enabled. Unreadable
	 * archives are ignored.
	 */
	private static void loadPlugins(File jarFile) {
		try {
			Preferences disabledPlugins =
				Preferences.userNodeForPackage(PluginManager.class).node("disabledPlugins");
			ZipFile zf = new ZipFile(jarFile);
			Enumeration<ZipEntry> files = (Enumeration<ZipEntry>) zf.entries();
			while (files.hasMoreElements()) {
				ZipEntry e = files.nextElement();
				if (e.getName().endsWith(PLUGIN_POSTFIX)) {
					String s = e.getName();
					String className = s.substring(0, s.length() - 6).replace('/', '.');
					if(!disabledPlugins.getBoolean(className, false)) {
						createPlugin(className);
					}
				}
			}
			zf.close();
		} catch (ZipException ex) {
		} catch (IOException ex) {
		}
	}
    
    /**
     * The package name is built from the directory names below the plugins dir. The
     * disabledPlugins preference is not consulted here.
     */
    private static void loadPlugins(File dir, String javaPackage) {
        File[] files = dir.listFiles();
        if(files == null) {
            return;
        }
        for(File f : files) {
            if(f.isDirectory()) {
                loadPlugins(f, javaPackage.length() == 0 ? f.getName() : javaPackage + "." + f.getName());
            } else if(f.getName().endsWith(PLUGIN_POSTFIX)) {
                String className = javaPackage.length() == 0 ? IO.baseName(f) : javaPackage + "." + IO.baseName(f);
                createPlugin(className);
            }
        }
    }
	
	/**
	 * A class may be both a plugin and an image filter. It is instantiated only as a plugin;
	 * filters are registered by class name. Any error is reported and swallowed so the remaining
	 * classes still load.
	 */
	private static void createPlugin(String className) {
		ClassLoader cl = Main.getMileNixClassLoader();
		try {
			Class<?> cls = cl.loadClass(className);
			if (isPlugin(cls)) {
				Object instance = cls.newInstance();
				plugins.add((MileNixPlugin) instance);
			}
			if (isImageFilter(cls)) {
				FilterPluginList.getInstance().addFilterClass(className);
			}
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace(System.err);
		} catch(Throwable t) {
			System.err.println("Error loading plugin " + className + ": " + t.toString());
		}
	}
	
	/**
	 * Checks whether a class implements the interface MileNixPlugin
	 * @see MileNixPlugin
	 */
	private static boolean isPlugin(Class<?> cls) {
		// Only interfaces declared directly on the class or its superclasses count. An interface
		// that extends MileNixPlugin is not matched.
		while (cls != null) {
			for (Class<?> iface : cls.getInterfaces()) {
				if (iface.equals(MileNixPlugin.class))
					return true;
			}
			cls = cls.getSuperclass();
		}
		return false;
	}

	private static boolean isImageFilter(Class<?> cls) {
		while (cls != null) {
			for (Class<?> iface : cls.getInterfaces()) {
				if (iface.equals(MileNixImageFilter.class))
					return true;
			}
			cls = cls.getSuperclass();
		}
		return false;
	}

	/**
	 * After the plugin has been discovered this method finds calls its initialization method in order to set them up.
	 * @see MileNixContext
	 */
	public static void initPlugins() {
		// One plugin failing in init does not stop the others from initializing.
		for (MileNixPlugin plugin : plugins) {
			try {
				plugin.init(MileNixContext.getInstance().getPluginContext());
			} catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
	}
	
    public static void installPlugin(File file) {
        try {
            ChainedDirectory chainedExtDir = Config.getConfig().chainedExtDir;
            // The extensions directory is created even if the user then cancels.
            chainedExtDir.mkdir();
            
            int answer = JOptionPane.showConfirmDialog(null,
                    Msg.get("em.extensionInstallerInfo", IO.baseName(file)),
                    Msg.get("em.extensionManagerTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            if(answer != JOptionPane.OK_OPTION) {
                return; //User cancelled
            }
            
            // The archive is only copied here, not loaded.
            IO.copyFile(file, chainedExtDir);
            JOptionPane.showMessageDialog(null,
                    Msg.get("em.extensionInstalledInfo", chainedExtDir.getAbsolutePath()),
                    Msg.get("em.extensionManagerTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null,
                    ex.getMessage(),
                    Msg.get("em.extensionManagerTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

	/**
	 * Called when the main window is closing to notify the plugin of the closing event.
	 * The plugin may cancel the closing by returning false.
	 * @return true if the main window should continue closing,
	 * and false if anyone of the plugins wants to cancel the closing
	 */
	public static boolean onExit() {
		boolean okToExit = true;
		// Every plugin is asked even after one refuses. A plugin that throws does not veto the
		// exit.
		for (MileNixPlugin plugin : plugins) {
			try {
				boolean ok = plugin.onExit();
				if (!ok) {
					okToExit = false;
				}
			} catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		return okToExit;
	}
}
