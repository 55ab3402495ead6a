package se.dradedex.milenix.structure;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the sample trees that the grouping panels show, named by its user object.
 */
class TreeNodeImpl extends DefaultMutableTreeNode {

    public TreeNodeImpl(String name) {
        super(name);
    }

    /**
     * @return the child with the given name, or null if there is none
     */
    public TreeNodeImpl getChild(String name) {
        for (int i = 0; i < getChildCount(); i++) {
            TreeNodeImpl child = (TreeNodeImpl) getChildAt(i);
            if (name.equals(child.getUserObject())) {
                return child;
            }
        }
        return null;
    }

    public void addChild(TreeNodeImpl child) {
        add(child);
    }
}
