/*
 * Implements the FileChooser interface by forwarding each call unchanged to one JFileChooser owned
 * by this instance. Because the same chooser is reused, settings such as directory, filter, mode
 * and title carry over between successive shows. Results and return codes are those of
 * JFileChooser, and the show methods throw HeadlessException when no display is available.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class JSwingFileChooser implements FileChooser {
	
	/**
	 * Created with the object; all methods below act on this single instance.
	 */
	private JFileChooser chooser = new JFileChooser();

	public void setMultiSelectionEnabled(boolean b) {
		chooser.setMultiSelectionEnabled(b);
	}

	public void setFileView(FileView fileView) {
		chooser.setFileView(fileView);
	}

	public void setFileSelectionMode(int mode) {
		chooser.setFileSelectionMode(mode);
	}

	public void setDialogType(int dialogType) {
		chooser.setDialogType(dialogType);
	}

	public void setDialogTitle(String dialogTitle) {
		chooser.setDialogTitle(dialogTitle);
	}

	public void setCurrentDirectory(File dir) {
		chooser.setCurrentDirectory(dir);
	}
	
	public File getCurrentDirectory() {
		return chooser.getCurrentDirectory();
	}

	/**
	 * Meaningful only after a show call returns an approve result, and filled for multiple files
	 * only when multi-selection is enabled.
	 */
	public File[] getSelectedFiles() {
		return chooser.getSelectedFiles();
	}

	public File getSelectedFile() {
		return chooser.getSelectedFile();
	}

	public void addActionListener(ActionListener l) {
		chooser.addActionListener(l);
	}

	public int showSaveDialog(Component parent) throws HeadlessException {
		return chooser.showSaveDialog(parent);
	}

	public int showOpenDialog(Component parent) throws HeadlessException {
		return chooser.showOpenDialog(parent);
	}

	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		return chooser.showDialog(parent, approveButtonText);
	}

	public void setFileFilter(FileFilter filter) {
		chooser.setFileFilter(filter);
	}

	public void setSelectedFile(File file) {
		chooser.setSelectedFile(file);	
	}
}
