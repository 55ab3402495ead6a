/*
 * Stand-in for com.jniwrapper.macosx.cocoa.AwtMacMessageLoop of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: getInstance reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa;

public class AwtMacMessageLoop {

	private AwtMacMessageLoop() {
	}

	public static AwtMacMessageLoop getInstance() {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public boolean isEventDispatchThread() {
		return false;
	}

	public void invokeAndWait(Runnable r) {
	}

	public void invokeLater(Runnable r) {
	}
}
