/*
 * Stand-in for com.jniwrapper.macosx.cocoa.nsautoreleasepool.NSAutoreleasePool of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: alloc reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa.nsautoreleasepool;

public class NSAutoreleasePool {

	private NSAutoreleasePool() {
	}

	public static NSAutoreleasePool alloc() {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public void init() {
	}

	public void drain() {
	}
}
