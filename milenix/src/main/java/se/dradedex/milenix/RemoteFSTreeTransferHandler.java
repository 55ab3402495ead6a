/*
 * Handles drag and drop in the remote tree. Dragging a node onto another directory renames it on
 * the remote file system, reports the move and relocates the node in the tree. Dropping local
 * files onto any directory node starts an upload through the wizard's publish step.
 */
package se.dradedex.milenix;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.io.File;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

public class RemoteFSTreeTransferHandler extends AbstractTreeTransferHandler
{
	private UploadBean uploadBean;
	private JPublishWizard publishWizard;

	public RemoteFSTreeTransferHandler(JTree tree, JPublishWizard publishWizard, UploadBean uploadBean, int action)
	{
		super(tree, action, true);
		this.publishWizard = publishWizard;
		this.uploadBean = uploadBean;
	}

	@Override
	public boolean canDropNode(DropTargetContext dtc, DefaultMutableTreeNode draggedNode, int action, Point location)
	{
		// No node under the cursor clears the selection and refuses the drop.
		TreePath pathTarget = tree.getPathForLocation(location.x, location.y);
		if (pathTarget == null)
		{
			tree.setSelectionPath(null);
			return false;
		}
		RemoteFSNode targetNode = (RemoteFSNode) (pathTarget.getLastPathComponent());
		if (targetNode.isLeaf() == true)
		{
			return false;
		}
		// Selecting the target gives visual feedback while dragging.
		tree.setSelectionPath(pathTarget);
		if (action == DnDConstants.ACTION_MOVE)
		{
			RemoteFSNode parentNode = (RemoteFSNode) pathTarget.getLastPathComponent();
			// Refuses moving into an album, moving the root, dropping onto the current parent (the
			// move would change nothing), or dropping into the dragged node's own subtree, which
			// would make a cycle.
			if (targetNode.isAlbum() || draggedNode.isRoot() || parentNode == draggedNode.getParent() || draggedNode.isNodeDescendant(parentNode))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean executeDrop(DefaultMutableTreeNode dragged, DefaultMutableTreeNode newParent, int action)
	{
		RemoteFSNode draggedNode = (RemoteFSNode) dragged;
		RemoteFSNode newParentNode = (RemoteFSNode) newParent;

		if (action == DnDConstants.ACTION_MOVE)
		{
			// Both paths are computed before removeFromParent, since remotePath is derived from
			// the node's current tree path. Dragging "b" from /base/a onto /base/c gives from
			// /base/a/b and to /base/c/b.
			String from = draggedNode.remotePath();
			String to = IO.combinePaths(newParentNode.remotePath(), draggedNode.getRemoteName());
			try
			{
				uploadBean.getRemoteFS().rename(from, to);
				JPublishWizard.PublishStep publishStep = publishWizard.publishStep;
				if (publishStep.notifier != null)
				{
					try
					{
						// A notifier failure only shows an error; the rename has already happened
						// and the tree is still updated.
						publishStep.notifier.albumMovedBg(publishWizard.currentAccount, publishStep.getUrl(from), publishStep.getUrl(to));
					}
					catch (Exception ex)
					{
						Debug.showErrorDialog(tree, ex);
					}
				}
				draggedNode.removeFromParent();
				// If the new parent has not loaded its children, the node is not inserted; it
				// appears when that parent first loads its listing from the server.
				if (newParentNode.areChildrenDefined())
				{
					((DefaultTreeModel) tree.getModel()).insertNodeInto(draggedNode, newParentNode, newParentNode.getChildCount());
				}
				// Selects the moved node when it was inserted, otherwise its new parent.
				TreePath treePath = new TreePath(newParentNode.areChildrenDefined() ? draggedNode.getPath() : newParentNode.getPath());
				tree.scrollPathToVisible(treePath);
				tree.setSelectionPath(treePath);
				return true;
			}
			catch (Exception ex)
			{
				Debug.showErrorDialog(tree, ex);
				return false;
			}

		}
		return false;
	}

	@Override
	public int filesDragged(DropTargetContext dtc, int action, Point location)
	{
		TreePath pathTarget = tree.getPathForLocation(location.x, location.y);
		if (pathTarget == null)
		{
			tree.setSelectionPath(null);
			return DnDConstants.ACTION_NONE;
		}
		RemoteFSNode targetNode = (RemoteFSNode) (pathTarget.getLastPathComponent());
		if (targetNode.isLeaf() == true)
		{
			return DnDConstants.ACTION_NONE;
		}
		tree.setSelectionPath(pathTarget);
		// Any directory accepts dropped files as a copy; leaf targets refuse them.
		return DnDConstants.ACTION_COPY;
	}

	@Override
	public boolean executeDrop(List<File> droppedFiles, DefaultMutableTreeNode newParentNode, int action)
	{
		// Only the file list is passed on; the drop target node is not used here.
		publishWizard.publishStep.doUploadFiles(droppedFiles);
		return true;
	}

	@Override
	public boolean executeAlbumObjectDrop(DefaultMutableTreeNode newParentNode, int action)
	{
		throw new UnsupportedOperationException("TODO: Implement me!");
	}
}
