/*
 * Wraps macOS window and desktop services: fullscreen support through the com.apple.eawt API,
 * taskbar attention requests and dark-mode detection. enableFullScreen must be called with true
 * for a window before isFullScreen or toggleFullScreen, which otherwise throw; it attaches a
 * listener whose enter and exit events keep the per-window fullscreen state. Off the Mac platform
 * the fullscreen methods do nothing or report false.
 */
package se.dradedex.milenix;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenAdapter;
import com.apple.eawt.FullScreenListener;
import com.apple.eawt.FullScreenUtilities;

import java.awt.Taskbar;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.Platform;

public class MacUtilities {
	/**
	 * A window has an entry here from enableFullScreen(window, true) until
	 * enableFullScreen(window, false); assertEnabled relies on that.
	 */
	private static final Map<Window, Object> listeners = new HashMap<>();
	/**
	 * Fullscreen state per window, written only by the listener's events; a window with no event
	 * yet reads as not fullscreen.
	 */
	private static final Map<Window, Boolean> stateMap = new HashMap<>();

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

		FullScreenUtilities.setWindowCanFullScreen(window, enable);

		if (enable) {
			FullScreenListener listener = new FullScreenAdapter() {
				@Override
				public void windowExitedFullScreen(AppEvent.FullScreenEvent fse) {
					stateMap.put(fse.getWindow(), false);
				}

				@Override
				public void windowEnteredFullScreen(AppEvent.FullScreenEvent fse) {
					stateMap.put(fse.getWindow(), true);
				}
			};
			listeners.put(window, listener);
			FullScreenUtilities.addFullScreenListenerTo(window, listener);
		} else {
			// Disabling detaches the stored listener if there is one and forgets the window's
			// state, so later isFullScreen or toggleFullScreen calls for it throw.
			FullScreenListener listener = (FullScreenListener) listeners.remove(window);
			if (listener != null)
				FullScreenUtilities.removeFullScreenListenerFrom(window, listener);
			stateMap.remove(window);
		}
	}

	private static void assertEnabled(Window window) {
		if (listeners.get(window) == null)
			throw new IllegalStateException("Fullscreen support not enabled for window");
	}

	public static boolean isFullScreen(Window window) {
		if (!Platform.isMac())
			return false;
		assertEnabled(window);
		return stateMap.getOrDefault(window, false);
	}

	public static void toggleFullScreen(Window window) {
		if (!Platform.isMac())
			return;
		assertEnabled(window);
		// This only asks the system to toggle; stateMap changes once the entered or exited event
		// arrives.
		Application.getApplication().requestToggleFullScreen(window);
	}

	public static void requestUserAttention(boolean critical) {
		if (Taskbar.isTaskbarSupported()) {
			// The critical argument is passed through to the taskbar request.
			Taskbar.getTaskbar().requestUserAttention(true, critical);
		}
	}

	public static final boolean isMacOsDarkMode() {
		try {
			boolean isDarkMode = false;
			Runtime runtime = Runtime.getRuntime();
			// Reads the global AppleInterfaceStyle default, whose value is Dark when dark mode is
			// on.
			Process process = runtime.exec(new String[]{"defaults", "read", "-g", "AppleInterfaceStyle"});
			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			try (BufferedReader rdr = new BufferedReader(isr)) {
				String line;
				while ((line = rdr.readLine()) != null) {
					if (line.equals("Dark")) {
						isDarkMode = true;
					}
				}
				int rc = process.waitFor();
				// A non-zero exit, as when the key is not set, yields false whatever was read; an
				// I/O failure or interruption also yields false.
				return (0 == rc) ? isDarkMode : false;
			} finally {
				process.destroy();
			}
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}
}
