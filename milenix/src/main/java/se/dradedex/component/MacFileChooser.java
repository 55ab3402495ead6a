package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * File chooser that uses the native AWT FileDialog.
 */
public class MacFileChooser implements FileChooser
{
	private FileDialog dialog;

	/**
	 * Creates a new wrapped FileChooser. The dialog will be modal with
	 * respect to the frame.
	 * @param parent Frame that owns the dialog
	 */
	public MacFileChooser(Frame parent)
	{
		dialog = new FileDialog(parent);
	}

	/**
	 * Creates a new wrapped FileChooser. The dialog will be modal with
	 * respect to the dialog.
	 * @param parent Dialog that owns the dialog
	 */
	public MacFileChooser(Dialog parent)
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
		if (file != null)
		{
			// The directory and name are stored separately in FileDialog, so the path is split
			// here and joined again in getSelectedFile. A bare name keeps the directory.
			if (file.getParentFile() != null)
				setCurrentDirectory(file.getParentFile());
			dialog.setFile(file.getName());
		}
		else
		{
			// Clearing the name means getSelectedFile returns null until the user picks again.
			dialog.setFile(null);
		}
	}

	public File getSelectedFile()
	{
		if (dialog.getFile() == null)
		{
			return null;
		}
		else
		{
			return new File(dialog.getDirectory(), dialog.getFile());
		}
	}

	public void setDialogTitle(String title)
	{
		dialog.setTitle(title);
	}

	private int showDialog(Component parent)
	{
		// Starting in the selected file's directory reopens the dialog where the last selection was
		// made.
		File selected = getSelectedFile();
		if (selected != null && selected.getParentFile() != null)
		{
			setCurrentDirectory(selected.getParentFile());
		}
		// Make the native dialog pick files, then restore the previous setting
		String defaultValue = System.getProperty("apple.awt.fileDialogForDirectories", "false");
		// Forced to false so a directory-mode setting left by another chooser cannot make this
		// dialog pick directories.
		System.setProperty("apple.awt.fileDialogForDirectories", "false");
		dialog.setVisible(true);
		// Restores the value read before showing, since the property is global to the JVM and
		// shared with other choosers.
		System.setProperty("apple.awt.fileDialogForDirectories", defaultValue);
		// getFile stays null when the user cancels, which maps to CANCEL_OPTION; any chosen name
		// maps to APPROVE_OPTION.
		return (dialog.getFile() != null) ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
	}

	public int showOpenDialog(Component parent)
	{
		// The mode must be set on each call, because the same dialog serves both open and save.
		dialog.setMode(FileDialog.LOAD);
		return showDialog(parent);
	}

	public int showSaveDialog(Component parent)
	{
		dialog.setMode(FileDialog.SAVE);
		return showDialog(parent);
	}

	public void setDialogType(int dialogType) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setMultiSelectionEnabled(boolean b) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setFileSelectionMode(int fileSelectionMode) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void addActionListener(ActionListener actionListener) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setFileView(FileView fileView) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setFileFilter(final FileFilter filter) {
		// Adapts the Swing filter to AWT by rebuilding each candidate as a File; the filter must
		// not be null when names are checked.
		dialog.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return filter.accept(new File(dir, name));
			}
		});
	}

	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public File[] getSelectedFiles() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
