/*
 * Abstracts a file-chooser dialog: current directory, selected file, title, and showing an open
 * dialog that returns an int.
 */
package se.dradedex.component;

import java.awt.Component;
import java.io.File;

public interface PathChooser {

	public void setCurrentDirectory(File dir);

	public File getCurrentDirectory();

	public void setSelectedFile(File file);

	public File getSelectedFile();

	public void setDialogTitle(String title);

	public int showOpenDialog(Component parent);

}
