/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;

public interface Element {
	void addEventListener(EventType type, Observer<Event> listener, boolean useCapture);
	void removeEventListener(EventType type, Observer<Event> listener, boolean useCapture);
}
