/*
 * Picks directory and file chooser implementations by platform. On a Mac the AWT-based choosers
 * receive the parent window; elsewhere a DeferredChooser is built from a Swing chooser class. The
 * Window overloads dispatch on the runtime type, so a dialog parent reaches the Dialog overload
 * and anything else, including null, reaches the Frame overload. createFilesChooser follows its
 * own path, gated by the native-dialog setting in Config and the Java specification version, with
 * a Swing fallback.
 */
package se.dradedex.component;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFileChooser;

import se.dradedex.component.mac.FileChooserImpl;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.util.Platform;
import se.dradedex.util.VersionNumber;

public class ChooserFactory
{
  public static DirectoryChooser createDirectoryChooser(Frame parent)
  {
    if (Platform.isMac())
    {
      return new MacAWTDirectoryChooser(parent);
    }
    return new DeferredChooser(JDirectoryChooser.class);
  }

  public static DirectoryChooser createDirectoryChooser(Dialog parent)
  {
    if (Platform.isMac())
    {
      return new MacAWTDirectoryChooser(parent);
    }
    return new DeferredChooser(JDirectoryChooser.class);
  }

  /**
   * For a parent that may be a frame, a dialog or null.
   */
  public static DirectoryChooser createDirectoryChooser(Window parent)
  {
    if (parent instanceof Dialog)
    {
      return createDirectoryChooser((Dialog) parent);
    }
    // The conditional has type Frame, so even a null or non-frame window selects the Frame
    // overload instead of an ambiguous call.
    return createDirectoryChooser(parent instanceof Frame ? (Frame) parent : null);
  }

  public static FileChooser createFileChooser(Frame parent)
  {
    if (Platform.isMac())
    {
      return new MacAWTFileChooser(parent);
    }
    return new DeferredChooser(JFileChooser.class);
  }

  public static FileChooser createFileChooser(Dialog parent)
  {
    if (Platform.isMac())
    {
      return new MacAWTFileChooser(parent);
    }
    return new DeferredChooser(JFileChooser.class);
  }

  /**
   * For a parent that may be a frame, a dialog or null.
   */
  public static FileChooser createFileChooser(Window parent)
  {
    if (parent instanceof Dialog)
    {
      return createFileChooser((Dialog) parent);
    }
    return createFileChooser(parent instanceof Frame ? (Frame) parent : null);
  }

  public static FileChooser createFilesChooser(Frame parent)
  {
    if (Platform.isMac() && Config.getConfig().isUseNativeFileDialogs())
    {
      try
      {
        VersionNumber javaversion = new VersionNumber(System.getProperty("java.specification.version"));
        // At 1.7 and above, the AWT chooser is returned with multi-selection switched on; below
        // that, FileChooserImpl is returned.
        if (javaversion.compareTo( new VersionNumber("1.7") ) >= 0 )
        {
          MacAWTFileChooser chooser = new MacAWTFileChooser( parent );
          chooser.setMultiSelectionEnabled(true);
          return chooser;
        }
        return  new FileChooserImpl();
      }
      catch (Throwable t)
      {
        System.err.println(t);
        // skip
      }
    }
    // Also reached when native dialogs are off or the platform is not a Mac.
    return Platform.isWindows() ? new JXFileChooser() : new JSwingFileChooser();
  }

}
