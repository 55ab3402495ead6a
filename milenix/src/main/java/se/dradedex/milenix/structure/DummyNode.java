/*
 * A tree node whose isLeaf always returns false, so it counts as expandable even when it has no
 * children.
 */
package se.dradedex.milenix.structure;

import javax.swing.tree.DefaultMutableTreeNode;

class DummyNode extends DefaultMutableTreeNode {

    public DummyNode(Object userObject) {
        super(userObject);
    }

    public DummyNode() {
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

}
