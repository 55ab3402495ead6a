package se.dradedex.milenix;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * A menu item showing a file under a display name, remembering the file itself.
 */
public class JFileMenuItem extends JMenuItem {

  private final File file;

  public JFileMenuItem(String text, File file) {
    super(text);
    this.file = file;
  }

  public File getFullPath() {
    return file;
  }
}
