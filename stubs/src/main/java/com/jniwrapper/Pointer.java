/*
 * Stand-in for com.jniwrapper.Pointer of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: it only carries the types that code names.
 */
package com.jniwrapper;

public class Pointer {

	/**
	 * A pointer to native memory of unknown type.
	 */
	public static class Void extends Pointer {
		public boolean isNull() {
			return true;
		}
	}
}
