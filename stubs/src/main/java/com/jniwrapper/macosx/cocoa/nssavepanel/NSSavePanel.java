/*
 * Stand-in for com.jniwrapper.macosx.cocoa.nssavepanel.NSSavePanel of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: making one reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa.nssavepanel;

import com.jniwrapper.Int;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;
import com.jniwrapper.macosx.cocoa.nsurl.NSURL;

public class NSSavePanel {

	public NSSavePanel() {
		throw new UnsupportedOperationException("The Cocoa bridge is unavailable");
	}

	public void setDirectory(String directory) {
	}

	public void setDirectoryURL(NSURL url) {
	}

	public Pointer.Void directory() {
		return new Pointer.Void();
	}

	public Pointer.Void directoryURL() {
		return new Pointer.Void();
	}

	public void setTitle(String title) {
	}

	public void setPrompt(String prompt) {
	}

	public void setAllowsOtherFileTypes(boolean allows) {
	}

	public void setExtensionHidden(boolean hidden) {
	}

	public void setNameFieldStringValue(NSString value) {
	}

	public Int runModal() {
		return new Int(0);
	}

	public Pointer.Void filename() {
		return new Pointer.Void();
	}

	public Pointer.Void URL() {
		return new Pointer.Void();
	}

	public void retain() {
	}

	public void release() {
	}
}
