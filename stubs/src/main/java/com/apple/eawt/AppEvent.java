/*
 * Stand-in for com.apple.eawt.AppEvent of Apple's Java, with the full-screen event that
 * orange-extensions' copy lacks; no registry serves the class with it.
 */
package com.apple.eawt;

import java.awt.Window;
import java.util.EventObject;

public abstract class AppEvent extends EventObject {

	AppEvent(Object source) {
		super(source);
	}

	public static class FullScreenEvent extends AppEvent {

		public FullScreenEvent(Window window) {
			super(window);
		}

		public Window getWindow() {
			return (Window) getSource();
		}
	}
}
