/*
 * Stand-in for com.jniwrapper.macosx.cocoa.nsopenpanel.NSOpenPanel of JNIWrapper, a commercial native bridge that no registry serves, used only
 * by the macOS Cocoa file dialog for old Java versions (se.dradedex.component.mac.FileChooserImpl).
 * It cannot run here: making one reports the Cocoa bridge as unavailable.
 */
package com.jniwrapper.macosx.cocoa.nsopenpanel;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.nssavepanel.NSSavePanel;

public class NSOpenPanel extends NSSavePanel {

	public void setAllowsMultipleSelection(boolean allows) {
	}

	public void setCanChooseFiles(boolean can) {
	}

	public void setCanChooseDirectories(boolean can) {
	}

	public Pointer.Void filenames() {
		return new Pointer.Void();
	}

	public Pointer.Void URLs() {
		return new Pointer.Void();
	}
}
