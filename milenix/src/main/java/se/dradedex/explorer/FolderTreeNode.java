package se.dradedex.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.util.IO;

public class FolderTreeNode extends DefaultMutableTreeNode {

    private final AlbumObject ao;
    private volatile boolean initialized = false;
    private volatile Boolean hasSubfolders = null;

    public FolderTreeNode(AlbumObject ao) {
        super(ao.getName());
        this.ao = ao;
    }

    @Override
    public boolean isLeaf() {
        if (hasSubfolders == null) {
            // Have not yet determined if we have subfolders, do it in background
            // to avoid blocking EDT.
            lazyCheckForSubfolders();
            // By returning false here, a tree expansion handle is shown.
            // When the status for node is determined (in a separate thread) the
            // node is reported as changed to the tree model so the line is
            // refreshed and the expansion handle can be removed.
            return false;
        }
        else {
            return !hasSubfolders;
        }
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }

    private void ensureInitialized() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
    }

    @Override
    public int getChildCount() {
        ensureInitialized();
        return super.getChildCount();
    }

    @Override
    public Enumeration<TreeNode> children() {
        ensureInitialized();
        return super.children();
    }

    public void invalidate() {
        removeAllChildren();
        initialized = false;
        hasSubfolders = null;
    }

    private void initialize() {
        List<AlbumObject> albumObjectChildren = ao.getChildren();
        if (albumObjectChildren == null) {
            // Leaf node, nothing to do
            return;
        }
        for (AlbumObject child: albumObjectChildren) {
            if (child.getCategory() == Category.folder) {
                add(new FolderTreeNode(child));
            }
        }
        initialized = true;
    }

    private void lazyCheckForSubfolders() {
        if (hasSubfolders != null) {
            return;
        }
        hasSubfolders = Boolean.TRUE;   // To avoid starting several jobs if accessed again before result is ready
        IO.workerPool.submit(() -> {
            boolean found = false;
            List<AlbumObject> children = ao.getChildren();
            if (children != null) {
                // Not just a file
                for (AlbumObject child: children) {
                    if (child.getCategory() == Category.folder) {
                        found = true;
                        break;
                    }
                }
            }
            final boolean result = found;
            SwingUtilities.invokeLater(() -> {
                hasSubfolders = result;
                DefaultTreeModel model = getTreeModel();
                if (model != null) {
                    model.nodeChanged(this);
                }
            });
        });

    }

    private DefaultTreeModel getTreeModel() {
        TreeNode node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        // Now node is the root - check if its userObject is the model
        Object root = node;
        if (root instanceof FolderTreeNode) {
            Object maybeModel = ((FolderTreeNode)root).getUserObject();
            if (maybeModel instanceof DefaultTreeModel) {
                return (DefaultTreeModel)maybeModel;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ao);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FolderTreeNode) {
            return Objects.equals(ao, ((FolderTreeNode)obj).ao);
        }
        return false;
    }

    @Override
    public String toString() {
        return ao.getName();
    }

}
