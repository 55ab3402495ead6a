/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

public interface Navigation {
	void loadUrl(String url);
	void loadUrlAndWait(String url);
	void reload();
	void reloadIgnoringCache();
	boolean isLoading();
	void stop();
	void goBack();
	void goForward();
	boolean canGoBack();
	boolean canGoForward();
	<E> Subscription on(Class<E> eventType, Observer<E> observer);
}
