/*
 * Wraps selected album objects for drag and drop or the clipboard. It offers them either as the
 * object list itself or as a list of their files. The list is kept by reference, not copied.
 */
package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dradedex.milenix.AlbumObject;

// Transferable class for transferring AlbumObjects around
public class AlbumObjectTransferable implements Transferable {

	private final List<AlbumObject> selectedObjects;

	public AlbumObjectTransferable(List<AlbumObject> selectedObjects) {
		this.selectedObjects = selectedObjects;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (flavor.equals(AlbumObject.albumObjectFlavor))
			return selectedObjects;
		else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			// A new list of each object's file is built in selection order on every call; any
			// other flavor throws.
			List fileList = new ArrayList<>();
			selectedObjects.forEach(ao -> {
				fileList.add(ao.getFile());
			});
			return fileList;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor flavors[] = {AlbumObject.albumObjectFlavor, DataFlavor.javaFileListFlavor};
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Checks against getTransferDataFlavors, so a flavor added there is also reported as
		// supported.
		return Arrays.stream(getTransferDataFlavors()).anyMatch(fl -> flavor.equals(fl));
	}
}
