package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets (*.css) of a skin's styles directory.
 */
public class StyleFileFilter implements FileFilter {

  public boolean accept(File f) {
    return f.isFile() && f.getName().toLowerCase().endsWith(".css");
  }
}
