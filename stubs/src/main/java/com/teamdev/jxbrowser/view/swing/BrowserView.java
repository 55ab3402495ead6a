/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import javax.swing.JPanel;

public class BrowserView extends JPanel {
	private BrowserView() {
	}
	public static BrowserView newInstance(Browser browser) {
		throw new IllegalStateException("The JxBrowser engine is not available");
	}
}
