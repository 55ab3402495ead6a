/*
 * Tracks and toggles native macOS full-screen mode for AWT windows through the com.apple.eawt API,
 * and does nothing on other platforms. A window must first be passed to enableFullScreen with
 * true; until then isFullScreen and toggleFullScreen throw IllegalStateException on a Mac.
 * Enabling registers a listener that records entered and exited events in stateMap under the
 * event's window. Disabling removes both map entries.
 */
package se.dradedex.milenix;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenAdapter;
import com.apple.eawt.FullScreenListener;
import com.apple.eawt.FullScreenUtilities;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.Platform;

class MacFullScreenUtilities {

    /**
     * Holds the listener registered for each window. An entry here marks the window as enabled,
     * and it keeps the same instance so that it can be removed later.
     */
    private static final Map<Window, Object> listeners = new HashMap<>();
    private static final Map<Window, Boolean> stateMap = new HashMap<>();

    public static void enableFullScreen(Window window, boolean enable) {
        if (!Platform.isMac()) {
            return;
        }
        FullScreenUtilities.setWindowCanFullScreen(window, enable);
        if (enable) {
            FullScreenListener listener = new FullScreenAdapter() {
                @Override
                public void windowExitedFullScreen(AppEvent.FullScreenEvent fse) {
                    stateMap.put(fse.getWindow(), Boolean.FALSE);
                }

                @Override
                public void windowEnteredFullScreen(AppEvent.FullScreenEvent fse) {
                    stateMap.put(fse.getWindow(), Boolean.TRUE);
                }

            };
            listeners.put(window, listener);
            FullScreenUtilities.addFullScreenListenerTo(window, listener);
        } else {
            FullScreenListener listener = (FullScreenListener)listeners.remove(window);
            if (listener != null) {
                FullScreenUtilities.removeFullScreenListenerFrom(window, listener);
            }
            stateMap.remove(window);
        }
    }

    private static void assertEnabled(Window window) {
        if (listeners.get(window) == null) {
            throw new IllegalStateException("Fullscreen support not enabled for window");
        }
    }

    public static boolean isFullScreen(Window window) {
        if (!Platform.isMac()) {
            return false;
        }
        assertEnabled(window);
        // Reports false for an enabled window until its first entered or exited event arrives.
        return stateMap.getOrDefault(window, Boolean.FALSE);
    }

    public static void toggleFullScreen(Window window) {
        if (!Platform.isMac()) {
            return;
        }
        assertEnabled(window);
        Application.getApplication().requestToggleFullScreen(window);
    }

}
