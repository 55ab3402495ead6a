/*
 * Stand-in for com.apple.eawt.ApplicationEvent of Apple's Java: the ApplicationListener stand-in
 * beside it names this type, and the stand-ins cannot see orange-extensions' copy. An application
 * event of macOS, with the file it opens, if any.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

	private final String filename;
	private boolean handled;

	public ApplicationEvent(Object source, String filename) {
		super(source);
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
