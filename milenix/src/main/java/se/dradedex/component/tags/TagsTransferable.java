/*
 * Offers a list of tags as a single string in the string flavor only, joined by commas.
 */
package se.dradedex.component.tags;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

/**
 * Dragged tags, given as text: the tags separated by commas, as keyword fields take them.
 */
class TagsTransferable implements Transferable {

	/**
	 * Kept as given, not copied.
	 */
	private final List<String> tags;

	TagsTransferable(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.stringFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// For example, ["a", "b"] gives "a, b".
		return String.join(", ", tags);
	}
}
