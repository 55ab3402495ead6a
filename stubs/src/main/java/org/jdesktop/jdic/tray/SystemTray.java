/*
 * Stand-in for the desktop integration library's system tray (the library is not served), handing
 * on to java.awt.SystemTray. Where the desktop has no tray, adding an icon reports it.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

public class SystemTray {
	private static final SystemTray DEFAULT = new SystemTray();

	private SystemTray() {
	}

	public static SystemTray getDefaultSystemTray() {
		return DEFAULT;
	}

	public void addTrayIcon(TrayIcon icon) {
		if (!java.awt.SystemTray.isSupported()) {
			throw new UnsupportedOperationException("This desktop has no system tray");
		}
		try {
			java.awt.SystemTray.getSystemTray().add(icon.awtIcon);
		} catch (AWTException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void removeTrayIcon(TrayIcon icon) {
		if (java.awt.SystemTray.isSupported()) {
			java.awt.SystemTray.getSystemTray().remove(icon.awtIcon);
		}
	}
}
