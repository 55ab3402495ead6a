/*
 * A directory chooser contract whose methods share JFileChooser's signatures, so ChooserFactory
 * can return either a Mac AWT or a deferred Swing implementation.
 */
package se.dradedex.component;

import java.awt.Component;
import java.io.File;

public interface DirectoryChooser extends PathChooser
{
  public void setCurrentDirectory(File dir);

  public File getCurrentDirectory();
  public void setSelectedFile(File file);
  public File getSelectedFile();
  public void setDialogTitle(String string);
  public int showOpenDialog(Component parent);
}
