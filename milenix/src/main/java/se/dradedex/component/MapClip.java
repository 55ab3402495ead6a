package se.dradedex.component;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;
import java.util.Map;

/**
 * Table rows of key and value on the clipboard: as the entries themselves within this program,
 * and as "key=value" lines of text for others.
 */
public class MapClip implements Transferable {

	public static final DataFlavor mapFlavor = createMapFlavor();

	private final List<Map.Entry> entries;

	/**
	 * The list itself is what the clipboard gives back within this program.
	 */
	public MapClip(List<Map.Entry> entries) {
		this.entries = entries;
	}

	private static DataFlavor createMapFlavor() {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Map entries",
					MapClip.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { mapFlavor, DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(mapFlavor) || flavor.equals(DataFlavor.stringFlavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (flavor.equals(mapFlavor)) {
			return entries;
		}
		if (flavor.equals(DataFlavor.stringFlavor)) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry e : entries) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
			return sb.toString();
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
