/*
 * Stand-in for com.jniwrapper.macosx.cocoa.nsarray.NSArray of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: making one reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa.nsarray;

import com.jniwrapper.Int;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt16;

public class NSArray {

	public NSArray(Pointer.Void pointer) {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public Int count() {
		return new Int(0);
	}

	public Pointer.Void objectAtIndex(UInt16 index) {
		return new Pointer.Void();
	}
}
