/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.fullscreen.FullScreen;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.ui.Bitmap;
import java.util.Optional;

public interface Browser {
	Navigation navigation();
	String url();
	String title();
	Optional<Frame> mainFrame();
	<E> Subscription on(Class<E> eventType, Observer<E> observer);
	FullScreen fullScreen();
	DevTools devTools();
	void resize(int width, int height);
	Bitmap bitmap();
	void close();
}
