/*
 * Stand-in for com.jniwrapper.macosx.cocoa.nsstring.NSString of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: making one reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa.nsstring;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Pointer;

public class NSString {

	public NSString(Pointer.Void pointer) {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public NSString(String value) {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public AnsiString cString() {
		return new AnsiString(null);
	}
}
