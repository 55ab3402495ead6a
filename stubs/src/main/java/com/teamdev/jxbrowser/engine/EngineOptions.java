/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

public final class EngineOptions {
	private EngineOptions() {
	}
	public static Builder newBuilder(RenderingMode mode) {
		return new Builder();
	}
	public static final class Builder {
		public Builder licenseKey(String key) { return this; }
		public Builder allowFileAccessFromFiles() { return this; }
		public Builder passwordStore(PasswordStore store) { return this; }
		public Builder addSwitch(String option) { return this; }
		public Builder enableProprietaryFeature(ProprietaryFeature feature) { return this; }
		public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback) { return this; }
		public EngineOptions build() { return new EngineOptions(); }
	}
}
