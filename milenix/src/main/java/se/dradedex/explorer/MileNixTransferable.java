/*
 * Carries one dragged item, either a folder tree node or a MileNixObject, for drag and drop within
 * the program and to other applications. The item can be taken as itself, as a one-element list
 * holding its album object's file, or as that file's absolute path. isDataFlavorSupported checks
 * the list set by the constructor, while getTransferData tests the requested flavor in a fixed
 * order. For file-list and string requests it uses the node when one is set, and the object's
 * album object otherwise.
 */
package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import se.dradedex.milenix.AlbumObject;

/**
 * Wraps either a folder tree node or a MileNixObject for drag and drop. Exactly one of the two is
 * set, and the constructor used decides the offered flavors.
 */
public class MileNixTransferable implements Transferable {

	private MileNixExplorer.FolderTreeNode node;
	private MileNixObject jao;

	/**
	 * A DataFlavor built from a class has the serialized-object MIME type for that class, so these
	 * flavors identify the program's own types during a drag.
	 */
	public static final DataFlavor folderTreeNodeFlavor = new DataFlavor(MileNixExplorer.FolderTreeNode.class, "MileNix folder tree node");
	public static final DataFlavor milenixObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");
	public static final DataFlavor albumObjectFlavor = new DataFlavor(AlbumObject.class, "Album object");
	
	private DataFlavor[] flavors;
	
	public MileNixTransferable(MileNixExplorer.FolderTreeNode node) {
		this.node = node;
		flavors = new DataFlavor[] {folderTreeNodeFlavor, DataFlavor.javaFileListFlavor};
	}
	
	public MileNixTransferable(MileNixObject jao) {
		this.jao = jao;
		flavors = new DataFlavor[] {milenixObjectFlavor, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		// The clone keeps callers from changing the stored flavor array.
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++)
			if (flavor.equals(flavors[i]))
				return true;
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(folderTreeNodeFlavor))
			return node;
		if (flavor.equals(milenixObjectFlavor))
			return jao;
		// Both file-list branches wrap a single file in an immutable one-element list.
		if (flavor.equals(DataFlavor.javaFileListFlavor))
			if (node != null)
				return Collections.singletonList(node.getAlbumObject().getFile());
			else
			return Collections.singletonList(jao.ao.getFile());
		if (flavor.equals(DataFlavor.stringFlavor))
			if (node != null)
				return node.getAlbumObject().getFile().getAbsolutePath();
			else
			return jao.ao.getFile().getAbsolutePath();
		throw new UnsupportedFlavorException(flavor);
	}

}
