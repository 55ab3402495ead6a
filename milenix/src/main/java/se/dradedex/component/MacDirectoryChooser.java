package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Directory chooser that uses the native AWT FileDialog.
 */
public class MacDirectoryChooser implements DirectoryChooser
{
	private FileDialog dialog;

	/**
	 * Creates a new wrapped FileChooser. The dialog will be modal with
	 * respect to the frame.
	 * @param parent Frame that owns the dialog
	 */
	public MacDirectoryChooser(Frame parent)
	{
		dialog = new FileDialog(parent);
	}

	/**
	 * Creates a new wrapped FileChooser. The dialog will be modal with
	 * respect to the dialog.
	 * @param parent Dialog that owns the dialog
	 */
	public MacDirectoryChooser(Dialog parent)
	{
		dialog = new FileDialog(parent);
	}

	public void setCurrentDirectory(File dir)
	{
		dialog.setDirectory(dir.getAbsolutePath());
	}

	public File getCurrentDirectory()
	{
		// FileDialog.getDirectory() is null before any directory was set or chosen.
		String dir = dialog.getDirectory();
		return dir == null ? null : new File(dir);
	}

	public void setSelectedFile(File file)
	{
		if (file == null)
		{
			dialog.setFile(null);
			return;
		}
		// The parent directory, if any, becomes the starting location and the name is preselected in it.
		if (file.getParentFile() != null)
			setCurrentDirectory(file.getParentFile());
		dialog.setFile(file.getName());
	}

	public File getSelectedFile()
	{
		if (dialog.getFile() == null)
			return null;
		return new File(dialog.getDirectory(), dialog.getFile());
	}

	public void setDialogTitle(String title)
	{
		dialog.setTitle(title);
	}

	public int showOpenDialog(Component parent)
	{
		// The previously chosen directory becomes the starting location, so reopening the dialog
		// shows the folder picked last time.
		File selected = getSelectedFile();
		if (selected != null)
			setCurrentDirectory(selected);
		// Let the native dialog pick directories, then restore the previous setting
		String defaultValue = System.getProperty("apple.awt.fileDialogForDirectories", "false");
		// The property is read when the dialog is shown, so it must be set before setVisible and
		// put back after it returns.
		System.setProperty("apple.awt.fileDialogForDirectories", "true");
		dialog.setVisible(true);
		System.setProperty("apple.awt.fileDialogForDirectories", defaultValue);
		// A null file means the dialog was dismissed; otherwise the chosen directory is split into
		// getDirectory and getFile.
		return (dialog.getFile() != null) ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
	}
}
