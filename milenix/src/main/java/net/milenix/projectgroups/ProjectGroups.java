/*
 * Holds the single application-wide project-group tree and tracks which group is current. The
 * current group is persisted in user preferences as its slash path from the root and restored at
 * construction, and each change is announced to property-change listeners. Renames update the
 * shared path database and are announced too. groups() flattens the tree depth-first by wrapping
 * the top groups in a collection whose iterator walks into children.
 */
package net.milenix.projectgroups;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MiniConfig;

public class ProjectGroups {

    public static final String CURRENT_GROUP_PROPERTY = "currentGroup";
    public static final String STRUCTURE_CHANGED_PROPERTY = "structureChanged";

    /**
     * Shared store of known group folder paths, in the mileNix config directory.
     */
    static PathDatabase locations = new PathDatabase(new File(MiniConfig.getMiniConfig().configDir, "project-groups.txt"));

    /**
     * Created by the first getInstance call.
     */
    private static ProjectGroups instance = null;

    private static final Preferences prefs = Preferences.userNodeForPackage(ProjectGroups.class);

    private final RootProjectGroup root = new RootProjectGroup();
    private ProjectGroup currentGroup;
    private final PropertyChangeSupport changeSupport;

    private ProjectGroups() {
        // Recent projects is the fallback when no path was saved or the saved path no longer
        // resolves to a group.
        currentGroup = ProjectGroup.RECENT_PROJECTS_GROUP;
        String currentGroupPath = prefs.get(CURRENT_GROUP_PROPERTY, null);
        if (currentGroupPath != null) {
            ProjectGroup group = root.getChild(currentGroupPath);
            if (group != null) {
                currentGroup = group;
            }
        }
        changeSupport = new PropertyChangeSupport(this);
    }

    public static ProjectGroups getInstance() {
        if (instance == null) {
            instance = new ProjectGroups();
        }
        return instance;
    }

    public ProjectGroup getRootGroup() {
        return root;
    }

    public List<ProjectGroup> getTopGroups() {
        return root.getChildren();
    }

    /**
     * Yields every group below the root in depth-first pre-order, each parent before its children.
     */
    public Stream<ProjectGroup> groups() {
        return new TreeCollection(root.getChildren()).stream();
    }

    public ProjectGroup getCurrentGroup() {
        return currentGroup;
    }

    public File getNewProjectLocation() {
        ProjectGroup cg = getCurrentGroup();
        // Virtual groups and a null current group send new projects to the configured My Albums
        // folder; other groups use their own location.
        if (cg != null && !(cg instanceof VirtualProjectGroup)) {
            return cg.getLocation();
        } else {
            return new File(Config.getConfig().getMyAlbumsLocation());
        }
    }

    public void setCurrentGroup(ProjectGroup group) {
        ProjectGroup oldGroup = currentGroup;
        currentGroup = group;
        // Recent projects is the default, so choosing it clears the stored path instead of saving
        // one.
        if (currentGroup != ProjectGroup.RECENT_PROJECTS_GROUP) {
            prefs.put(CURRENT_GROUP_PROPERTY, group.getPathFromRoot());
        } else {
            prefs.remove(CURRENT_GROUP_PROPERTY);

        }
        // PropertyChangeSupport skips the event when old and new are the same non-null group.
        changeSupport.firePropertyChange(CURRENT_GROUP_PROPERTY, oldGroup, currentGroup);
    }

    public static boolean locationExists(File location) {
        // True only if the path was recorded in the database and the folder still exists on disk.
        return locations.containsPath(location.getAbsolutePath()) && location.exists();
    }

    void groupRenamed(ProjectGroup group, File oldPath, File newPath) {
        locations.removePath(oldPath.getAbsolutePath());
        locations.addPath(newPath.getAbsolutePath());
        // Null old and new values still fire, telling listeners that the tree changed without
        // saying how.
        changeSupport.firePropertyChange(STRUCTURE_CHANGED_PROPERTY, null, null);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(name, listener);
    }

    private static class TreeCollection extends AbstractCollection<ProjectGroup> {

        private Collection<ProjectGroup> objects;

        public TreeCollection(Collection<ProjectGroup> objects) {
            this.objects = objects;
        }

        @Override
        public Iterator<ProjectGroup> iterator() {
            return new TreeIterator(objects.iterator());
        }

        /**
         * Counts by a full traversal, so each call walks the whole tree.
         */
        @Override
        public int size() {
            int count = 0;
            Iterator<ProjectGroup> it = iterator();
            while (it.hasNext()) {
                it.next();
                count++;
            }
            return count;
        }

    }

    /**
     * Walks the tree with it as the current level and stack holding the paused iterators of the
     * ancestor levels.
     */
    private static class TreeIterator implements Iterator<ProjectGroup> {

        private Iterator<ProjectGroup> it;
        private final Deque<Iterator<ProjectGroup>> stack = new ArrayDeque<>();
        private final Set<ProjectGroup> visited = new HashSet<>();

        public TreeIterator(Iterator<ProjectGroup> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            // Besides the current level, any paused ancestor level with items left means more
            // groups remain.
            if (it.hasNext()) {
                return true;
            } else {
                for (Iterator it2 : stack) {
                    if (it2.hasNext()) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public ProjectGroup next() {
            if (it.hasNext()) {
                ProjectGroup next = it.next();
                // A group seen before is still returned but not descended into again, so a
                // repeated node does not have its subtree walked twice.
                if (!visited.contains(next)) {
                    visited.add(next);
                    if (next.getChildCount() > 0) {
                        stack.push(it);
                        // Descent happens right after a parent is returned: with top groups A
                        // (child A1) and B, the order is A, A1, B.
                        it = next.getChildren().iterator();
                    }
                }
                return next;
            } else {
                if (!stack.isEmpty()) {
                    // The current level is used up, so the parent level resumes and the call
                    // retries from there.
                    it = stack.pop();
                    return next();
                } else {
                    throw new NoSuchElementException();
                }
            }
        }

    }
}
