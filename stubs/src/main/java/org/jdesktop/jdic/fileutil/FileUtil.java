/*
 * Stand-in for org.jdesktop.jdic.fileutil.FileUtil of JDIC (JDesktop Integration Components),
 * which no Maven registry serves. Moving to the trash is handed on to java.awt.Desktop where the
 * desktop supports it; elsewhere the file is deleted.
 */
package org.jdesktop.jdic.fileutil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class FileUtil {

	/**
	 * Moves a file or folder to the trash (recycle bin), or deletes it where there is none.
	 */
	public void recycle(File file) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
			if (!Desktop.getDesktop().moveToTrash(file)) {
				throw new IOException("Unable to move to trash: " + file);
			}
		} else if (!file.delete()) {
			throw new IOException("Unable to delete: " + file);
		}
	}
}
