/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

@FunctionalInterface
public interface InterceptUrlRequestCallback {
	Response on(Params params);
	interface Params {
		UrlRequest urlRequest();
		UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options);
	}
	final class Response {
		private Response() {
		}
		public static Response intercept(UrlRequestJob job) {
			return new Response();
		}
	}
}
