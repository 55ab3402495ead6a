/*
 * Checks which drop action the explorer's tree transfer handler picks for drags over a small tree
 * of root, a and b, where b is a child of a. The constructor builds the tree and lays it out so
 * that every node has bounds on screen. at turns a node into a point inside its row, and decide
 * passes that point, one data flavor and a requested move to decideDropAction. The handler is
 * built without an explorer, so the test exercises only the choice of action and performs no drop.
 */
package se.dradedex.dnd;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import se.dradedex.explorer.ExplorerTreeTransferHandler;
import se.dradedex.explorer.MileNixExplorer;

/**
 * The album tree of the explorer decides where folders and files may be dropped.
 */
public class TreeTransferHandlerTest {

	/**
	 * The nodes form root > a > b: a is b's parent and root is the top. Most checks depend on this
	 * nesting.
	 */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("album");
	private final DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
	private final DefaultMutableTreeNode b = new DefaultMutableTreeNode("b");
	private final JTree tree = new JTree(root);
	/**
	 * The explorer argument is null; decideDropAction is the only handler method these tests call.
	 */
	private final AbstractTreeTransferHandler handler = new ExplorerTreeTransferHandler(tree, (MileNixExplorer) null);

	/**
	 * The model is reloaded so the tree sees the nodes added after it was built. Row 1 is a, and
	 * expanding it gives b a row of its own. getPathBounds returns null for a node under a
	 * collapsed parent, and at would then fail.
	 */
	public TreeTransferHandlerTest() {
		root.add(a);
		a.add(b);
		((javax.swing.tree.DefaultTreeModel) tree.getModel()).reload();
		tree.expandRow(1);
		tree.setSize(300, 300);
		tree.doLayout();
	}

	/**
	 * The point is 2 pixels right of the label's left edge and halfway down the row. For example,
	 * bounds with x 20, y 18 and height 18 give the point (22, 27), which lies on that node's row.
	 */
	private Point at(DefaultMutableTreeNode node) {
		Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
		return new Point(r.x + 2, r.y + r.height / 2);
	}

	/**
	 * No drop event is passed, only the flavor list, the dragged node (null for a file or text
	 * drop), a requested move and the target point. The result is a DnDConstants action.
	 */
	private int decide(DataFlavor flavor, DefaultMutableTreeNode dragged, DefaultMutableTreeNode target) {
		List<DataFlavor> flavors = Collections.singletonList(flavor);
		return handler.decideDropAction(null, flavors, dragged, DnDConstants.ACTION_MOVE, at(target));
	}

	@Test
	public void nodesMoveOnlyToNewParentsOutsideTheirOwnBranch() {
		DataFlavor node = AbstractTreeTransferHandler.NODE_FLAVOR;
		// b may move to the root because the root is not b's current parent and is not inside b's
		// branch.
		assertEquals(DnDConstants.ACTION_MOVE, decide(node, b, root));
		assertEquals(DnDConstants.ACTION_NONE, decide(node, b, a)); // its parent already
		assertEquals(DnDConstants.ACTION_NONE, decide(node, a, b)); // its own child
		assertEquals(DnDConstants.ACTION_NONE, decide(node, root, a)); // the root stays
		// Files are always copied onto a folder
		assertEquals(DnDConstants.ACTION_COPY, decide(DataFlavor.javaFileListFlavor, null, b));
		// Plain text is no drop for the tree
		assertEquals(DnDConstants.ACTION_NONE, decide(DataFlavor.stringFlavor, null, b));
	}
}
