/*
 * Stand-in for com.apple.eawt.FullScreenListener of Apple's Java, which no registry serves
 * (orange-extensions lacks it): told when a window enters or leaves full screen.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface FullScreenListener extends EventListener {

	void windowEnteredFullScreen(AppEvent.FullScreenEvent event);

	void windowExitedFullScreen(AppEvent.FullScreenEvent event);
}
