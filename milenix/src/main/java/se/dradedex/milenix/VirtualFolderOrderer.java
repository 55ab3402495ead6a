package se.dradedex.milenix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.milenix.views.ViewSupport;

/**
 * Ordering of the images and folders in virtual folders, with the folder
 * properties handled through {@link ViewSupport}.
 * 
 */
public class VirtualFolderOrderer extends AlbumObjectOrderer {

	public VirtualFolderOrderer(AlbumObjectImpl currentFolder) {
		super(currentFolder);
	}

	/**
	 * Save the view properties of the current folder. The given map is not used.
	 * 
	 * @param modified
	 * @throws IOException 
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected void setFolderProperties(Map modified) throws IOException {
		try {
			// Presumably ViewSupport throws IllegalArgumentException for folders it cannot handle.
			// For those, saving is skipped without an error.
			ViewSupport vs = new ViewSupport(currentFolder);
			vs.saveProperties();
		} catch (IllegalArgumentException e) {
			// Ignore
		}
	}

	/**
	 * Get the view properties of the current folder, or an empty map if
	 * they are not available.
	 * 
	 * @return The properties
	 */
	@Override
	protected Map<String, Object> getFolderProperties() {
		try {
			ViewSupport vs = new ViewSupport(currentFolder);
			return vs.getProperties();
		} catch (IllegalArgumentException ex) {
			// A fresh mutable map is returned, so callers can put into it even when no view
			// properties exist.
			return new HashMap<String, Object>();
		}
	}
}
