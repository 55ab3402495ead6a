/*
 * Stand-in for the commercial JxBrowser engine, which cannot be had here. Only the members the
 * program calls are present; Engine.newInstance reports the engine as unavailable, and the
 * program falls back to its JavaFX WebView browser (net.milenix.browser.Browsers).
 */
package com.teamdev.jxbrowser.view.swing.graphics;

import com.teamdev.jxbrowser.ui.Bitmap;
import java.awt.image.BufferedImage;

public final class BitmapImage {
	private BitmapImage() {
	}
	public static BufferedImage toToolkit(Bitmap bitmap) {
		throw new IllegalStateException("The JxBrowser engine is not available");
	}
}
