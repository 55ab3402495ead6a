/*
 * Stand-in for com.apple.eawt.FullScreenUtilities, the macOS full-screen extension of Apple's Java,
 * which no registry serves (orange-extensions lacks it). The program calls it only on a Mac; here
 * no window goes full screen, so no listener is ever told.
 */
package com.apple.eawt;

import java.awt.Window;

public final class FullScreenUtilities {

	private FullScreenUtilities() {
	}

	public static void setWindowCanFullScreen(Window window, boolean canFullScreen) {
	}

	public static void addFullScreenListenerTo(Window window, FullScreenListener listener) {
	}

	public static void removeFullScreenListenerFrom(Window window, FullScreenListener listener) {
	}
}
