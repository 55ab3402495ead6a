package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the BeanShell scripts (*.bsh) of the tools directory.
 */
public class ToolFileFilter implements FileFilter {

  public boolean accept(File f) {
    return f.isFile() && f.getName().toLowerCase().endsWith(".bsh");
  }
}
