/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

public interface Engine {
	static Engine newInstance(EngineOptions options) {
		throw new IllegalStateException("The JxBrowser engine is not available");
	}
	Browser newBrowser();
	void close();
}
