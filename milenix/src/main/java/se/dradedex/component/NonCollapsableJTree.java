/*
 * Tree that passes collapsePath on only for paths below the root.
 */
package se.dradedex.component;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class NonCollapsableJTree extends JTree {

    public NonCollapsableJTree(TreeModel newModel) {
        super(newModel);
    }

    // The root path is never collapsed
    public void collapsePath(TreePath path) {
        // A count of 1 is the root alone; root/child has a count of 2 and collapses.
        if (path.getPathCount() > 1) {
            super.collapsePath(path);
        }

    }
}
