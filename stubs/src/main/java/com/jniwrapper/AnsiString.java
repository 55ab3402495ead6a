/*
 * Stand-in for com.jniwrapper.AnsiString of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: it only carries the value.
 */
package com.jniwrapper;

public class AnsiString {

	private final String value;

	public AnsiString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
