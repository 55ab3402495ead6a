/*
 * A file chooser contract whose methods share JFileChooser's signatures, so ChooserFactory can
 * hand out Mac AWT choosers, a deferred JFileChooser or other Swing choosers behind one type.
 * createFilesChooser turns on setMultiSelectionEnabled for the Mac chooser, and getSelectedFiles
 * is the call that reads several chosen files, while getSelectedFile reads one.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public interface FileChooser extends PathChooser
{
  public void setCurrentDirectory(File dir);
  public File getCurrentDirectory();
  public void setDialogTitle(String title);
  public void setDialogType(int dialogType);
  public void setMultiSelectionEnabled(boolean enable);
  public void setFileSelectionMode(int mode);
  public void addActionListener(ActionListener listener);
  public void setFileView(FileView filev);
  public void setFileFilter(FileFilter filter);

  public int showDialog(Component parent, String approveText) throws HeadlessException;
  public int showOpenDialog(Component parent) throws HeadlessException;
  public int showSaveDialog(Component parent) throws HeadlessException;

  public File getSelectedFile();
  public void setSelectedFile(File f);
  public File[] getSelectedFiles();
}
