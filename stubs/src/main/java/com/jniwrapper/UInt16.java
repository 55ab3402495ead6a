/*
 * Stand-in for com.jniwrapper.UInt16 of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: it only carries the value.
 */
package com.jniwrapper;

public class UInt16 {

	private final long value;

	public UInt16(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
