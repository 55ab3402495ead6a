package net.milenix.projectgroups;

import java.awt.BorderLayout;

import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.milenix.MileNixFrame;

/**
 * A button naming the current project group, and below it the tree of project groups that a press
 * on the button expands. Choosing a group in the tree makes it the current group; dropping a
 * project on a group moves the project into it.
 */
public class JProjectGroupsPanel extends JPanel {

    public final JButton groupNameButton = new JButton();
    public final JProjectGroupsTree tree = new JProjectGroupsTree();
    private final JScrollPane treeScrollPane = new JScrollPane(tree);

    public JProjectGroupsPanel(MileNixFrame window) {
        super(new BorderLayout());
        ProjectGroups groups = ProjectGroups.getInstance();
        groupNameButton.setText(groups.getCurrentGroup().getName());
        groups.addPropertyChangeListener(ProjectGroups.CURRENT_GROUP_PROPERTY,
                e -> groupNameButton.setText(groups.getCurrentGroup().getName()));
        tree.addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null) {
                groups.setCurrentGroup((ProjectGroup) e.getNewLeadSelectionPath().getLastPathComponent());
            }
        });
        tree.setDropMode(DropMode.ON);
        tree.setTransferHandler(new ProjectGroupsTreeTransferHandler(tree, window));
        add(groupNameButton, BorderLayout.NORTH);
        add(treeScrollPane, BorderLayout.CENTER);
        treeScrollPane.setVisible(false);
        new MenuSelector(this);
    }

    public boolean isExpanded() {
        return treeScrollPane.isVisible();
    }

    public void setExpanded(boolean expanded) {
        treeScrollPane.setVisible(expanded);
        revalidate();
    }

    /**
     * The tree of project groups, under an invisible root.
     */
    public class JProjectGroupsTree extends JTree {

        JProjectGroupsTree() {
            super(new DefaultTreeModel(ProjectGroups.getInstance().getRootGroup()));
            setRootVisible(false);
            setShowsRootHandles(true);
        }
    }
}
