/*
 * Carries the dropped files from a drop handler to its listeners; getFirstFile reads index 0, so
 * the list must not be empty.
 */
package se.dradedex.dnd;

import java.io.File;
import java.util.EventObject;
import java.util.List;

/**
 * The files of a drop, never empty.
 */
public class FileDropEvent extends EventObject {

	private final List<File> files;

	public FileDropEvent(Object source, List<File> files) {
		super(source);
		this.files = files;
	}

	public List<File> getFiles() {
		return files;
	}

	public File getFirstFile() {
		return files.get(0);
	}
}
