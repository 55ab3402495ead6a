/*
 * Stand-in for com.jniwrapper.macosx.cocoa.nsurl.NSURL of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: making one reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa.nsurl;

import com.jniwrapper.Pointer;

public class NSURL {

	public NSURL(Pointer.Void pointer) {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public static NSURL NSURL_fileURLWithPath(String path) {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public Pointer.Void absoluteString() {
		return new Pointer.Void();
	}
}
