package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a folder that the engine needs, like the image folder, is not a directory. The
 * message ends with the path of the file.
 */
public class NotADirectoryException extends IOException {
	private final File file;

	public NotADirectoryException(String message, File file) {
		super(message + " " + file);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
