package se.dradedex.milenix;

import java.awt.GraphicsDevice;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.RootPaneContainer;

import se.dradedex.util.Platform;

/**
 * Full-screen helpers for Mac; on other platforms most methods do nothing. The map is a plain
 * HashMap, so calls are expected from one thread. The Apple full-screen extensions are not
 * available to Java 17 programs; the window's full-screen button is enabled through the
 * "apple.awt.fullscreenable" root pane property and full screen is toggled through the screen
 * device.
 */
public class MacUtilities {
	private static final Map<Window, Object> listeners = new HashMap<>();

	/**
	 * Make it possible to switch the window to fullscreen (supported on Mac OS X)
	 *
	 * @param window
	 *            The window to enable fullscreen
	 * @param enable
	 *            Whether fullscreen is supported
	 */
	public static void enableFullScreen(Window window, boolean enable) {
		if (!Platform.isMac())
			return;

		if (window instanceof RootPaneContainer)
			((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", enable);

		if (enable)
			listeners.put(window, Boolean.TRUE);
		else
			listeners.remove(window);
	}

	private static void assertEnabled(Window window) {
		// isFullScreen and toggleFullScreen require enableFullScreen(window, true) first.
		if (listeners.get(window) == null)
			throw new IllegalStateException("Fullscreen support not enabled for window");
	}

	public static boolean isFullScreen(Window window) {
		if (!Platform.isMac())
			return false;
		assertEnabled(window);
		return window.getGraphicsConfiguration().getDevice().getFullScreenWindow() == window;
	}

	public static void toggleFullScreen(Window window) {
		if (!Platform.isMac())
			return;
		assertEnabled(window);
		GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
		device.setFullScreenWindow(device.getFullScreenWindow() == window ? null : window);
	}

	public static void requestUserAttention(boolean critical) {
		if (Taskbar.isTaskbarSupported()) {
			// The critical argument is not used; the request is always sent the same way.
			Taskbar.getTaskbar().requestUserAttention(true, false);
		}
	}

	public static final boolean isMacOsDarkMode() {
		try {
			boolean isDarkMode = false;
			Runtime runtime = Runtime.getRuntime();
			// Reads the global AppleInterfaceStyle setting; when it is not set the command exits
			// non-zero, which counts as light mode.
			Process process = runtime.exec(new String[]{"defaults", "read", "-g", "AppleInterfaceStyle"});
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			BufferedReader rdr = new BufferedReader(isr);
			String line;
			while ((line = rdr.readLine()) != null) {
				if (line.equals("Dark")) {
					isDarkMode = true;
				}
			}
			int rc = process.waitFor();
			// Output is only trusted on exit code 0.
			return (0 == rc) ? isDarkMode : false;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}
}
