/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.net;

public interface UrlRequestJob {
	void write(byte[] data);
	void complete();
	final class Options {
		private Options() {
		}
		public static Builder newBuilder(HttpStatus status) {
			return new Builder();
		}
		public static final class Builder {
			public Builder addHttpHeader(HttpHeader header) { return this; }
			public Options build() { return new Options(); }
		}
	}
}
