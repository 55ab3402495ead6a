/*
 * Builds and maintains the invisible root of the project group tree. Its children are the recent
 * projects group, the My Albums group, and one group for each stored location path. Inserting or
 * removing a child through insert/remove also records or forgets that child's directory in
 * ProjectGroups.locations. On first use, per a user preference flag, it creates Favorites, Samples
 * and Tests groups under the My Albums directory, copying or unzipping bundled sample projects
 * into Samples.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.TransferHandler;
import javax.swing.tree.MutableTreeNode;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MiniConfig;
import se.dradedex.milenix.RecentProjectFiles;
import se.dradedex.util.IO;

/**
 * Provides the root of the list of project groups.
 * This node has no location on the filesystem
 * and only has children.
 */
public class RootProjectGroup extends AbstractProjectGroup {

	private List<ProjectGroup> children = new ArrayList<ProjectGroup>();

	public RootProjectGroup() {
		RECENT_PROJECTS_GROUP.setParent(this);
		MY_ALBUMS_GROUP.setParent(this);

		// Children are built straight into the list rather than through insert, so the stored
		// locations are read without being written back. Paths that are no longer directories get
		// no node.
		for (String path : ProjectGroups.locations.getPaths()) {
			final File f = new File(path);
			if (f.isDirectory() && f.exists()) {
				ProjectGroup child = ProjectGroup.createInstance(()-> f);
				child.setParent(this);
				children.add(child);
			}
		}
		// Sorting happens before the two fixed groups are added, so only the location groups are
		// ordered. Adding both at index 0 leaves Recent first and My Albums second.
		Collections.sort(children);
		children.add(0, MY_ALBUMS_GROUP);
		children.add(0, RECENT_PROJECTS_GROUP);

		// The flag is per user and package; forgetInstalledDemoGroups clears it, so the next
		// construction installs again.
		if (!prefs.getBoolean(DEMO_GROUPS_INSTALLED_KEY, false)) {
			installDemoGroups();
		}
	}

	private static final Preferences prefs = Preferences.userNodeForPackage(ProjectGroups.class);
	private final static String DEMO_GROUPS_INSTALLED_KEY = "demoGroupsInstalled";

	public String getName() {
	   return "";
	}

	public Icon getIcon() {
	   return null;
	}

	public String getDescription() {
	   return "";
    }

	public File getLocation() {
	   return null;
    }

	public List<ProjectGroup> getChildren() {
		return children;
	}

	/**
	 * The root holds only groups, never projects directly.
	 */
	public List<AlbumProject> getProjects() {
	   throw new UnsupportedOperationException("Not supported yet.");
    }

	public int getSourceActions() {
		return TransferHandler.NONE;
	}

	public int getDropAction() {
		return TransferHandler.NONE;
	}

	/**
	 * Adds the path to the locations list.
	 */
	@Override
	public void insert(final MutableTreeNode child, int index) {
	   super.insert(child, index);
	   // The child must be a ProjectGroup with a non-null location, because its absolute path is
	   // stored.
	   ProjectGroups.locations.addPath(((ProjectGroup) child).getLocation().getAbsolutePath());
	}

	/**
	 * Removes the path from the locations list.
	 */
	@Override
	public void remove(final MutableTreeNode node) {
		ProjectGroups.locations.removePath(((ProjectGroup) node).getLocation().getAbsolutePath());
	   super.remove(node);
	}

	@Override
	public void remove(final int index) {
	   // The child's path is read before super.remove(index), since after removal that index
	   // refers to a different child or none.
	   ProjectGroups.locations.removePath(((ProjectGroup) getChildAt(index)).getLocation().getAbsolutePath());
	   super.remove(index);
	}

	/**
	 * Clears the flag telling that the demo groups have been installed.
	 */
	public void forgetInstalledDemoGroups() {
		prefs.remove(DEMO_GROUPS_INSTALLED_KEY);
	}

	/**
	 * Create project groups for sample projects if they don't exist.
	 */
	public void installDemoGroups() {
		try {
			final File myAlbums = new File(Config.getConfig().getMyAlbumsLocation());
			if(!myAlbums.exists()){
				myAlbums.mkdir();
			}
			// Favorites group
		final VirtualProjectGroup favorites = new VirtualProjectGroup(()-> new File(myAlbums, "Favorites"));
			// Each demo group is created only if its directory is missing. Appending at
			// getChildCount() also records its path through insert.
			if (!favorites.getLocation().exists()) {
				favorites.createBackingFiles();
				insert(favorites, getChildCount());
			}
			// Samples group
			final FolderProjectGroup samples = new FolderProjectGroup(()-> new File(myAlbums, "Samples"));
			if (!samples.getLocation().exists()) {
				samples.createBackingFiles();
				insert(samples, getChildCount());

				// Place sample files in the group
            final File samplesDir = new File(MiniConfig.getMiniConfig().progDir, "samples");
            // Sample entries are subdirectories, copied as they are, and files ending in .zip (any
            // case), unzipped into Samples.
            File[] sampleFiles = samplesDir.listFiles(pathname -> pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".zip"));
            // listFiles returns null when the samples directory is missing or can't be read; that
            // case copies nothing.
            if (sampleFiles == null) {
               sampleFiles = new File[0];
            }
            for (File f : sampleFiles) {

               if (f.isDirectory()) {
                  // Copy sample project directory
						File destDir = new File(samples.getLocation(), f.getName());
						destDir.mkdir();
						IO.copyFile(f, destDir, true);
               }
               else {
                  // Unzip sample projects
						IO.unzip(f, samples.getLocation());
               }
            }

				// Put the added projects in the recent projects list
				for (AlbumProject ap : samples.getProjects()) {
					// Samples now holds the copied projects, so each is added to the recent list.
					RecentProjectFiles.getInstance().addFile(ap.getProjectFile());
				}
			}
			// Tests group
			final FolderProjectGroup tests = new FolderProjectGroup(()-> new File(myAlbums, "Tests"));
			if (!tests.getLocation().exists()) {
				tests.createBackingFiles();
				insert(tests, getChildCount());
			}
		}
		catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
		// Set outside the try, so the flag is stored even after an IOException and installation is
		// not retried.
		prefs.putBoolean(DEMO_GROUPS_INSTALLED_KEY, true);
	}
}
