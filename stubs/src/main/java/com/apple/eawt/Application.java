/*
 * Stand-in for com.apple.eawt.Application of Apple's Java, with requestToggleFullScreen, which
 * orange-extensions' copy lacks; no registry serves the class with it. The program calls it only
 * on a Mac. Here the application menu has no About or Preferences items, no application event
 * ever comes to the listeners, and no window goes full screen.
 */
package com.apple.eawt;

import java.awt.Window;

public class Application {

	private static final Application APPLICATION = new Application();

	private Application() {
	}

	public static Application getApplication() {
		return APPLICATION;
	}

	public void addApplicationListener(ApplicationListener listener) {
	}

	public void addPreferencesMenuItem() {
	}

	public void setEnabledAboutMenu(boolean enabled) {
	}

	public void setEnabledPreferencesMenu(boolean enabled) {
	}

	public void requestToggleFullScreen(Window window) {
	}
}
