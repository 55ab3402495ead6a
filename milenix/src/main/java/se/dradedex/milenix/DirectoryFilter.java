package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the directories of a directory, such as the skins of the skins directory.
 */
public class DirectoryFilter implements FileFilter {

  public boolean accept(File f) {
    return f.isDirectory();
  }
}
