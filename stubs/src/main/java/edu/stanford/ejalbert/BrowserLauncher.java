/*
 * Stand-in for the BrowserLauncher class the program calls (the served BrowserLauncher2 lacks
 * openLocal and showInFileSystem, and its openURL throws other exceptions than the callers catch).
 * It hands on to java.awt.Desktop and reports with an IOException when the desktop cannot.
 */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowserLauncher {

	private BrowserLauncher() {
	}

	/**
	 * Open an address in the desktop's web browser.
	 */
	public static void openURL(String url) throws IOException {
		try {
			desktop(Desktop.Action.BROWSE).browse(new URI(url));
		} catch (URISyntaxException ex) {
			throw new IOException("Not a valid address: " + url, ex);
		}
	}

	/**
	 * Open a local file or folder with the desktop's handler for it.
	 */
	public static void openLocal(File file) throws IOException {
		desktop(Desktop.Action.OPEN).open(file);
	}

	/**
	 * Show a file in the desktop's file manager (its folder where it cannot select the file).
	 */
	public static void showInFileSystem(File file) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
			Desktop.getDesktop().browseFileDirectory(file);
		} else {
			openLocal(file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
		}
	}

	private static Desktop desktop(Desktop.Action action) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
			throw new IOException("The desktop cannot " + action.name().toLowerCase() + " here");
		}
		return Desktop.getDesktop();
	}
}
