package se.dradedex.explorer;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.Debug;

/**
 * Provides drag and drop functionality for album object hierarchy trees.
 */
public class ExplorerTreeTransferHandler extends AbstractTreeTransferHandler {
  /** The context for this transfer handler */
  private MileNixExplorer context;
  /** 
   * The root component. Drops on it are treated as drops on the root node.
   */
  private JComponent albumRootComponent;

  
  /**
   * Without a root component, the only drop targets are tree nodes.
   */
  public ExplorerTreeTransferHandler(JTree tree, MileNixExplorer context) {
    this(tree, null, context);
  }

  /**  
   * Constructs a TreeTransferHandler for the
   * specified tree.
   * @param tree the tree to make drag and drop enabled for
   * @param albumRootComponent the root component of the album. 
   * Can be null but then the root does not work as a drop target.
   * @param context the context for this transfer handler
   */
  public ExplorerTreeTransferHandler(
    JTree tree, JComponent albumRootComponent, MileNixExplorer context) {
    super(tree, DnDConstants.ACTION_COPY_OR_MOVE, true);
    this.context = context;
    if (albumRootComponent != null) {
      this.albumRootComponent = albumRootComponent;
      // The DropTarget attaches itself to the component and routes drops there to this handler, so
      // no reference to it is kept.
      new DropTarget(albumRootComponent, this);
    }
  }

  
  /**
   * Returns the target node for a drop operation.
   * @param dtc the active drop target context
   * @return the target node
   */
  protected DefaultMutableTreeNode resolveTargetNode(Point pt, 
                                                     DropTargetContext dtc) {
    // Drops on the root component target the root node.
    if (dtc != null 
        && dtc.getComponent() == albumRootComponent) {
      return (DefaultMutableTreeNode) tree.getModel().getRoot();
    } else {
      return super.resolveTargetNode(pt, dtc);
    }
  }
  
  /**
   * Returns whether the drag and drop operation must be allowed or not.
   * A node cannot be dropped on its current parent or any of its
   * descendants, and the root node cannot be dropped.
   * @param dtc the active drop target context
   * @param draggedNode the node that is dragged
   * @param action the drag and drop action that is currently 
   *   performed
   * @param location the drop location
   */
  public boolean canDropNode(
      DropTargetContext dtc, 
      DefaultMutableTreeNode draggedNode, 
      int action, 
      Point location) {

    // No target node under the pointer means the drop is refused.
    DefaultMutableTreeNode parentNode = resolveTargetNode(location, dtc);
    if (parentNode == null) {
      return false;
    }
    
    // We don't allow node move if a new parent is the same as 
    // the current parent.
    if (draggedNode != null) {
      // Refuses three cases: the root itself, a drop that keeps the current parent, and a drop
      // into its own subtree, which would create a cycle. With no dragged node these checks are
      // skipped and any target is accepted.
      if (draggedNode.isRoot()
          || parentNode == draggedNode.getParent() 
          || draggedNode.isNodeDescendant(parentNode)) {
        return false;
      }
    }
    // Selecting the target highlights it while the drag is over it.
    tree.setSelectionPath(new TreePath(parentNode.getPath()));
    return true;
  }
    
  /**
   * Returns the drop action allowed when files are dragged. Copying is
   * allowed whenever a target node exists.
   * @param dtc the active drop target context
   * @param action the drag and drop action that is currently 
   *   performed
   * @param location the drop location
   */
  public int filesDragged(
      DropTargetContext dtc, 
      int action, 
      Point location)  {
    DefaultMutableTreeNode targetNode = resolveTargetNode(location, dtc);
    if (targetNode == null) {
      // Clearing the selection shows that there is no valid target here.
      tree.setSelectionPath(null);
      return DnDConstants.ACTION_NONE;
    }
      
    tree.setSelectionPath(new TreePath(targetNode.getPath()));

    // Dropped files are always copied, whatever action was requested.
    return DnDConstants.ACTION_COPY;
  }
    
  /**
   * Inserts a tree node into its new parent
   * @param draggedNode the album object tree node to be moved
   * @param newParentNode the parent node of the dragged node
   * @param action the drag and drop action
   * @return whether the execution was successful of not
   */  
  public boolean executeDrop(
      DefaultMutableTreeNode draggedNode, 
      DefaultMutableTreeNode newParentNode,
      int action) {
    AlbumObject moved = getAlbumObject(draggedNode);
    AlbumObject target = getAlbumObject(newParentNode);
    if (moved != null && target != null) {
      return move(moved, target);
    } else {
      return false;
    }
  }
  
  /**
   * Adds dropped files to the album object of the target node
   * @param droppedFiles the files that were dropped
   * @param newParentNode the node the files were dropped on
   * @param action the drag and drop action
   * @return whether the execution was successful of not
   */  
  public boolean executeDrop(
      List<File> droppedFiles, 
      DefaultMutableTreeNode newParentNode,
      int action) {
    AlbumObject target = getAlbumObject(newParentNode);
    if (target != null) {
      return add(droppedFiles, target);
    } else {
      return false;
    }
  }
  
  /**
   * Moves selected objects to a new album object parent.
   * MileNixObjects have been dragged from the explorer to the
   * album hierarchy tree.
   * @param newParentNode the parent node of the dragged node
   * @return whether the execution was successful of not
   */  
  public boolean executeAlbumObjectDrop(
      DefaultMutableTreeNode newParentNode, int action) {
    List<MileNixObject> draggedObjects 
        = context.explorer.getDraggedObjects();
    // An empty drag list still reaches move, which then only refreshes and reports success.
    AlbumObject moved[] = new AlbumObject[draggedObjects.size()];
    for (int i = 0; i < draggedObjects.size(); i++) {
      moved[i] = draggedObjects.get(i).ao;
    }
    AlbumObject target = getAlbumObject(newParentNode);
    if (moved != null && target != null) {
      return move(moved, target);
    } else {
      return false;
    }
  }
  
  /**
   * Returns the album object associated with the specified tree node or
   * <code>null</code> if no album object is associated with this node.
   */
  private AlbumObject getAlbumObject(DefaultMutableTreeNode node) {
    AlbumObject ao = null;
    // Only folder nodes carry an album object. Any other node gives null, and drops on it fail.
    if (node instanceof MileNixExplorer.FolderTreeNode) {
      MileNixExplorer.FolderTreeNode ftn = (MileNixExplorer.FolderTreeNode) node;
      ao = ftn.getAlbumObject();
    }
    return ao;
  }
  
  /**
   * Moves one album object to another.
   * @param moved object dragged
   * @param target new parent of the dragged object.
   */
  private boolean move(AlbumObject moved, AlbumObject target) {
    return move(new AlbumObject[] {moved}, target);
  }

  /**
   * Moves many album objects to another.
   * @param moved objects dragged
   * @param target new parent of the dragged objects.
   */
  private boolean move(AlbumObject[] moved, AlbumObject target) {
    try {
      // Objects are moved one at a time. An IOException stops the loop, leaving earlier objects
      // moved and skipping the refresh.
      for (AlbumObject ao: moved) {
        ao.moveTo(target);
      }
      context.refreshAction.actionPerformed(null);
      return true;
    } catch (IOException ex) {
      Debug.showErrorDialog(null, ex);
      return false;
    }
  }

  /**
   * Adds files to an album object.
   * @param files the files to add
   * @param target the album object to add the files to.
   */
  private boolean add(List<File> files, AlbumObject target) {
    try {
      target.add(files);
    } catch (IOException ex) {
      Debug.showErrorDialog(null, ex);
    }
    // The views are refreshed even when adding failed, so any files that were added still show.
    context.refreshAction.actionPerformed(null);
    // Reports success even if adding failed
    return true;
  }
  
}
