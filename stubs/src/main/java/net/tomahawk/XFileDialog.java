/*
 * Stand-in for XFileDialog, a native Windows file dialog library (a DLL) that no registry serves.
 * It cannot run here: making a dialog reports it as unavailable. The program only uses it on
 * Windows, through JXFileChooser; elsewhere it uses the Swing choosers.
 */
package net.tomahawk;

import java.awt.Frame;

public class XFileDialog {

	public static void setTraceLevel(int level) {
	}

	public XFileDialog(Frame parent) {
		throw new UnsupportedOperationException("The native Windows file dialog is unavailable");
	}

	public void setThumbnail(boolean thumbnail) {
	}

	public void setTitle(String title) {
	}

	public void setDirectory(String directory) {
	}

	public String getFile() {
		return null;
	}

	public String[] getFiles() {
		return null;
	}

	public String getFolder() {
		return null;
	}

	public String[] getFolders() {
		return null;
	}

	public String getDirectory() {
		return null;
	}
}
