/*
 * Stand-in for com.apple.eawt.ApplicationListener of Apple's Java: the Application stand-in beside
 * it names this type, and the stand-ins cannot see orange-extensions' copy. Told of the
 * application events of macOS.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {

	void handleAbout(ApplicationEvent event);

	void handleOpenApplication(ApplicationEvent event);

	void handleOpenFile(ApplicationEvent event);

	void handlePreferences(ApplicationEvent event);

	void handlePrintFile(ApplicationEvent event);

	void handleQuit(ApplicationEvent event);

	void handleReOpenApplication(ApplicationEvent event);
}
