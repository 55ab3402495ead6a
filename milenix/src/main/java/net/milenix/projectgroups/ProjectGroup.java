/*
 * Defines a group of album projects as a node in a Swing tree, with default methods that implement
 * MutableTreeNode entirely on top of getChildren and getParentGroup. Groups are named, ordered by
 * name ignoring case, and addressed by slash-separated paths from the root, which getPathFromRoot
 * produces and getChild resolves. Projects inside a group are ordered by a comparator picked from
 * the configured ordering. The static factories choose between a virtual group and a folder group
 * depending on whether the folder holds a milenix-projects.txt file.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;

public interface ProjectGroup extends MutableTreeNode, Comparable<ProjectGroup> {

    /**
     * Shared My Albums group; its folder comes from the configuration through a supplier rather
     * than a fixed File.
     */
    FolderProjectGroup MY_ALBUMS_GROUP = new FolderProjectGroup(() -> {
        return new File(Config.getConfig().getMyAlbumsLocation());
    });
    RecentProjectsGroup RECENT_PROJECTS_GROUP = new RecentProjectsGroup();

    String getName();

    @Override
    default int compareTo(ProjectGroup o) {
        return getName().compareToIgnoreCase(o.getName());
    }

    /**
     * The root, having no parent, yields an empty string, and its direct children carry no prefix,
     * so a group 2019 under Trips under the root gives Trips/2019.
     */
    default String getPathFromRoot() {
        if (getParent() != null) {
            if (getParent().getParent() != null) {
                return ((ProjectGroup) getParent()).getPathFromRoot() + "/" + getName();
            } else {
                return getName();
            }
        } else {
            return "";
        }
    }

    Icon getIcon();

    String getDescription();

    File getLocation();

    List<AlbumProject> getProjects();
    Comparator<AlbumProject> BY_NAME_COMPARATOR = (ap1, ap2) -> ap1.getName().compareToIgnoreCase(ap2.getName());
    Comparator<AlbumProject> BY_REVERSE_NAME_COMPARATOR = (ap1, ap2) -> ap2.getName().compareToIgnoreCase(ap1.getName());
    /**
     * Most recently modified first, compared at whole-second resolution by integer division, so
     * times of 5000 and 9000 ms give 9 - 5 = 4 and the 9000 ms project sorts first; times within
     * the same whole second compare equal.
     */
    Comparator<AlbumProject> BY_USE_COMPARATOR = (ap1, ap2) -> (int) (ap2.getLastModified() / 1000 - ap1.getLastModified() / 1000);
    Comparator<AlbumProject> BY_ADDED_COMPARATOR = (ap1, ap2) -> ap1.getAddedCount() - ap2.getAddedCount();

    default Comparator<AlbumProject> getComparator(Config.ProjectOrdering ordering) {
        // Any ordering other than the two name orderings falls through to most-recently-used.
        switch (ordering) {
            case projectsByName:
                return BY_NAME_COMPARATOR;
            case projectsByReverseName:
                return BY_REVERSE_NAME_COMPARATOR;
            default:
                return BY_USE_COMPARATOR;
        }
    }

    default List<AlbumProject> sort(List<AlbumProject> projects, Config.ProjectOrdering ordering) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(projects, getComparator(ordering));
        return projects;
    }

    ProjectGroup getParentGroup();

    void setParentGroup(ProjectGroup parentGroup);

    List<ProjectGroup> getChildren();

    /**
     * Resolves one segment at a time: Trips/2019 finds the child named Trips, then asks it for
     * 2019. Names match case-sensitively, and a missing segment at any level yields null.
     */
    default ProjectGroup getChild(String path) {
        int slashIndex = path.indexOf('/');
        if (slashIndex >= 0) {
            ProjectGroup child = getChild(path.substring(0, slashIndex));
            return child != null ? child.getChild(path.substring(slashIndex + 1)) : null;
        } else {
            for (ProjectGroup child : getChildren()) {
                if (child.getName().equals(path)) {
                    return child;
                }
            }
            return null;
        }
    }

    /**
     * Each node is prepended while walking up, so the finished list runs from the topmost ancestor
     * down to this group.
     */
    private void getTreePath(List nodes) {
        nodes.add(0, this);
        if (getParentGroup() != null) {
            getParentGroup().getTreePath(nodes);
        }
    }

    default TreePath getTreePath() {
        List<ProjectGroup> list = new ArrayList<>();
        getTreePath(list);
        return new TreePath(list.toArray());
    }

    @Override
    default Enumeration<TreeNode> children() {
        Iterator<ProjectGroup> it = getChildren().iterator();
        return new Enumeration<TreeNode>() {
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public TreeNode nextElement() {
                return it.next();
            }

        };
    }

    @Override
    default int getChildCount() {
        return getChildren().size();
    }

    @Override
    default TreeNode getChildAt(int childIndex) {
        return getChildren().get(childIndex);
    }

    @Override
    default TreeNode getParent() {
        return getParentGroup();
    }

    @Override
    default int getIndex(TreeNode node) {
        return getChildren().indexOf(node);
    }

    @Override
    default boolean getAllowsChildren() {
        return true;
    }

    @Override
    default boolean isLeaf() {
        return getChildCount() == 0;
    }

    /**
     * The child is detached from any previous parent before re-parenting, so moving a node does
     * not leave it listed under its old parent as well.
     */
    @Override
    default void insert(MutableTreeNode child, int index) {
        child.removeFromParent();
        child.setParent(this);
        getChildren().add(index, (ProjectGroup) child);
    }

    /**
     * Both remove forms only change the children list and leave the removed node's parent
     * reference as it was.
     */
    @Override
    default void remove(int index) {
        getChildren().remove(index);
    }

    @Override
    default void remove(MutableTreeNode node) {
        getChildren().remove((ProjectGroup) node);
    }

    @Override
    default void setUserObject(Object object) {
        // Do nothing
    }

    @Override
    default void removeFromParent() {
        if (getParent() != null) {
            ((MutableTreeNode) getParent()).remove(this);
        }
    }

    @Override
    default void setParent(MutableTreeNode newParent) {
        setParentGroup((ProjectGroup) newParent);
    }

    public static ProjectGroup createInstance(Supplier<File> locationSupplier) {
        File db = new File(locationSupplier.get(), "milenix-projects.txt");
        // A folder holding milenix-projects.txt is a virtual group listing projects; otherwise the
        // folder's own contents are the projects.
        return db.exists() ? new VirtualProjectGroup(locationSupplier) : new FolderProjectGroup(locationSupplier);
    }

    /**
     * Same marker-file test, applied to the folder that a child named name would occupy under
     * parent.
     */
    public static ProjectGroup createInstance(FolderProjectGroup parent, String name) {
        File loc = FolderProjectGroup.locationFor(parent, name);
        File db = new File(loc, "milenix-projects.txt");
        return db.exists() ? new VirtualProjectGroup(parent, name) : new FolderProjectGroup(parent, name);
    }

    default void createBackingFiles() throws IOException {
        // Do nothing
    }

    int getSourceActions();

    int getDropAction();
}
