/*
 * Stand-in for com.jniwrapper.Int of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: it only carries the value.
 */
package com.jniwrapper;

public class Int {

	private final long value;

	public Int(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
