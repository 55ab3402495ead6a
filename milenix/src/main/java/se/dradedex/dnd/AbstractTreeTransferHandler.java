package se.dradedex.dnd;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Drag and drop for a tree of DefaultMutableTreeNodes. Three kinds of drop reach the tree: nodes
 * dragged within the program's trees, files dragged from the desktop, and other objects of this
 * program (such as album objects dragged from the explorer). Subclasses decide whether a drop is
 * allowed (canDropNode, filesDragged) and carry it out (executeDrop, executeAlbumObjectDrop); a
 * drop of objects is decided by canDropNode with no dragged node.
 */
public abstract class AbstractTreeTransferHandler implements DragGestureListener, DragSourceListener,
		DropTargetListener {

	/**
	 * The flavor of a dragged tree node, passed within this program only.
	 */
	public static final DataFlavor NODE_FLAVOR = createNodeFlavor();

	protected JTree tree;

	private final boolean drawImage;

	/**
	 * The node this tree is dragging, while it does.
	 */
	private DefaultMutableTreeNode draggedNode;

	/**
	 * Makes the tree a drag source and a drop target.
	 *
	 * @param tree the tree
	 * @param action the drag and drop actions allowed, as in DnDConstants
	 * @param drawImage whether the dragged node is shown under the pointer, where the platform
	 *        can show drag images
	 */
	public AbstractTreeTransferHandler(JTree tree, int action, boolean drawImage) {
		this.tree = tree;
		this.drawImage = drawImage;
		// Drag and drop needs a display.
		if (!GraphicsEnvironment.isHeadless()) {
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, action, this);
			new DropTarget(tree, action, this, true);
		}
	}

	private static DataFlavor createNodeFlavor() {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DefaultMutableTreeNode.class.getName(),
					"Tree node", DefaultMutableTreeNode.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	// ---- What subclasses decide and do ----

	/**
	 * Whether a node may be dropped at the location. With draggedNode null the drop is of other
	 * objects of the program.
	 */
	public abstract boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode, int action,
			Point location);

	/**
	 * The action to take for files dragged to the location, DnDConstants.ACTION_NONE to refuse
	 * them.
	 */
	public abstract int filesDragged(DropTargetContext dtc, int action, Point location);

	public abstract boolean executeDrop(DefaultMutableTreeNode draggedNode, DefaultMutableTreeNode newParentNode,
			int action);

	public abstract boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode, int action);

	/**
	 * Carries out a drop of other objects of the program on a node.
	 */
	public abstract boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode, int action);

	/**
	 * The node that a drop at the location goes to, null if none: by default the node under the
	 * pointer.
	 */
	protected DefaultMutableTreeNode resolveTargetNode(Point pt, DropTargetContext dtc) {
		TreePath path = tree.getPathForLocation(pt.x, pt.y);
		if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
			return (DefaultMutableTreeNode) path.getLastPathComponent();
		}
		return null;
	}

	// ---- The drop decision ----

	/**
	 * Decides the action for a drag or drop of data in the given flavors at the location.
	 *
	 * @param draggedNode the dragged node when a node is dragged
	 * @return the action to take, DnDConstants.ACTION_NONE to refuse
	 */
	protected int decideDropAction(DropTargetContext dtc, List<DataFlavor> flavors, DefaultMutableTreeNode draggedNode,
			int action, Point location) {
		if (flavors.contains(NODE_FLAVOR)) {
			return canDropNode(dtc, draggedNode, action, location) ? action : DnDConstants.ACTION_NONE;
		}
		if (flavors.contains(DataFlavor.javaFileListFlavor)) {
			return filesDragged(dtc, action, location);
		}
		if (isObjectDrag(flavors)) {
			return canDropNode(dtc, null, action, location) ? action : DnDConstants.ACTION_NONE;
		}
		return DnDConstants.ACTION_NONE;
	}

	/**
	 * True for Java objects of this program other than text, such as dragged album objects.
	 */
	private static boolean isObjectDrag(List<DataFlavor> flavors) {
		for (DataFlavor flavor : flavors) {
			boolean javaObject = flavor.isFlavorSerializedObjectType()
					|| flavor.isMimeTypeEqual(DataFlavor.javaJVMLocalObjectMimeType);
			if (javaObject && !String.class.equals(flavor.getRepresentationClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The node dragged, from this tree or another one of the program.
	 */
	private DefaultMutableTreeNode getDraggedNode(Supplier<Transferable> transferable) {
		try {
			// Reading the data may fail while a drag from elsewhere is still going on.
			Transferable t = transferable.get();
			if (t != null && t.isDataFlavorSupported(NODE_FLAVOR)) {
				return (DefaultMutableTreeNode) t.getTransferData(NODE_FLAVOR);
			}
		} catch (UnsupportedFlavorException | java.io.IOException | InvalidDnDOperationException ex) {
			// Falls back on the node this tree drags
		}
		return draggedNode;
	}

	// ---- Drag source ----

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		Point origin = dge.getDragOrigin();
		TreePath path = tree.getPathForLocation(origin.x, origin.y);
		if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		BufferedImage image = null;
		Point offset = new Point();
		if (drawImage && DragSource.isDragImageSupported()) {
			Rectangle r = tree.getPathBounds(path);
			if (r != null && r.width > 0 && r.height > 0) {
				Component rc = tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false,
						tree.isExpanded(path), tree.getModel().isLeaf(node), tree.getRowForPath(path), false);
				rc.setSize(r.width, r.height);
				image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				rc.paint(g);
				g.dispose();
				offset = new Point(r.x - origin.x, r.y - origin.y);
			}
		}
		draggedNode = node;
		try {
			dge.startDrag(null, image, offset, new TransferableNode(node), this);
		} catch (InvalidDnDOperationException ex) {
			draggedNode = null;
		}
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde) {
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	@Override
	public void dragExit(DragSourceEvent dse) {
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		draggedNode = null;
	}

	// ---- Drop target ----

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		dragUpdate(dtde);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		Point p = dtde.getLocation();
		if (dtde.getDropTargetContext().getComponent() == tree) {
			// Scrolls the tree when the pointer nears the edge of its view.
			tree.scrollRectToVisible(new Rectangle(p.x - 20, p.y - 20, 40, 40));
		}
		dragUpdate(dtde);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		dragUpdate(dtde);
	}

	private void dragUpdate(DropTargetDragEvent dtde) {
		int action = decideDropAction(dtde.getDropTargetContext(), dtde.getCurrentDataFlavorsAsList(),
				getDraggedNode(dtde::getTransferable), dtde.getDropAction(), dtde.getLocation());
		if (action == DnDConstants.ACTION_NONE) {
			dtde.rejectDrag();
		} else {
			dtde.acceptDrag(action);
		}
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent dtde) {
		DropTargetContext dtc = dtde.getDropTargetContext();
		List<DataFlavor> flavors = dtde.getCurrentDataFlavorsAsList();
		Point location = dtde.getLocation();
		Transferable t = dtde.getTransferable();
		DefaultMutableTreeNode node = getDraggedNode(() -> t);
		int action = decideDropAction(dtc, flavors, node, dtde.getDropAction(), location);
		if (action == DnDConstants.ACTION_NONE) {
			dtde.rejectDrop();
			return;
		}
		dtde.acceptDrop(action);
		boolean success = false;
		try {
			DefaultMutableTreeNode newParent = resolveTargetNode(location, dtc);
			if (flavors.contains(NODE_FLAVOR)) {
				success = node != null && executeDrop(node, newParent, action);
			} else if (flavors.contains(DataFlavor.javaFileListFlavor)) {
				List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				success = executeDrop(files, newParent, action);
			} else {
				success = executeAlbumObjectDrop(newParent, action);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		dtde.dropComplete(success);
	}

	/**
	 * A dragged tree node.
	 */
	private static class TransferableNode implements Transferable {
		private final DefaultMutableTreeNode node;

		TransferableNode(DefaultMutableTreeNode node) {
			this.node = node;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { NODE_FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return NODE_FLAVOR.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return node;
		}
	}
}
