/*
 * Presents the recently opened project files as a leaf group whose list of projects is built
 * lazily from the shared RecentProjectFiles list and then cached. A listener registered in the
 * constructor keeps that cache in step with the list's add, remove and rename events, and drops it
 * when the list's structure changes so the next getProjects call rebuilds it. Files that can't be
 * opened as projects are left out rather than failing.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.TransferHandler;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.RecentProjectFiles;

/**
 * The recently opened projects project group.
 */
public class RecentProjectsGroup extends AbstractProjectGroup implements VirtualGroup {

	private final AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
	private final static Icon ICON = Icons.get("project-group-recent", 20);
	protected List<AlbumProject> projects;

	public RecentProjectsGroup() {
		// Register listener to recent project files
		RecentProjectFiles.getInstance().addListener(new RecentProjectFiles.Listener() {

			public void projectFileAdded(RecentProjectFiles list, File name) {
				if (projects != null) {
					try {
						// Goes to the front of the cached list. On an IOException the file is
						// simply not added. When nothing is cached yet, the next rebuild picks the
						// file up from the recent list.
						projects.add(0, new AlbumProject(name, factory));
					} catch (IOException e) {
						// Ignore invalid projects.
					}
				}
			}

			public void projectFileRemoved(RecentProjectFiles list, File name) {
				if (projects != null) {
					for (Iterator<AlbumProject> it = projects.iterator(); it.hasNext();) {
						AlbumProject ap = it.next();
						// Stops after the first match, so if the same file appears twice only one
						// entry is removed.
						if (ap.getProjectFile().equals(name)) {
							it.remove();
							break;
						}
					}
				}
			}

			public void projectFileRenamed(RecentProjectFiles list, File oldName, File newName) {
				if (projects != null) {
					for (Iterator<AlbumProject> it = projects.iterator(); it.hasNext();) {
						AlbumProject ap = it.next();
						if (ap.getProjectFile().equals(oldName)) {
							ap.setProjectFile(newName);
							break;
						}
					}
				}
			}

			public void structureChanged(RecentProjectFiles list) {
				// Rather than patching the cache, it is discarded. getProjects rebuilds it from
				// the recent list on its next call.
				projects = null;
			}
		});
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	public String getName() {
		return Msg.get("prefs.projectsByUse");
	}

	public String getDescription() {
	   return null;
    }

	public Icon getIcon() {
		return ICON;
	}

	public File getLocation() {
		return new File(Config.getConfig().getMyAlbumsLocation());
	}

	public List<AlbumProject> getProjects() {
		if (projects == null) {
			ArrayList<AlbumProject> list = new ArrayList<>();
			// The list keeps the order of getFiles(); any exception while opening a file only
			// skips that file.
			List<File> files = RecentProjectFiles.getInstance().getFiles();
			for (File f : files) {
				try {
					list.add(new AlbumProject(f, factory));
				} catch (Exception ex) {
					// The failure is printed to stderr only when the application logger accepts
					// FINEST; otherwise it is silent.
					if (MileNix.logger.isLoggable(Level.FINEST)) {
						System.err.println("Can't list project " + f + ": " + ex.getMessage());
					}
				}
			}
			projects = list;
		}
		return projects;
	}

	@Override
	public Comparator<AlbumProject> getComparator(Config.ProjectOrdering ordering) {
	   Comparator<AlbumProject> comparator = super.getComparator(ordering);
	   // Ordering by use swaps in BY_ADDED_COMPARATOR; every other ordering keeps the superclass's
	   // comparator.
	   if (ordering == Config.ProjectOrdering.projectsByUse) {
		   comparator = BY_ADDED_COMPARATOR;
	   }
	   return comparator;
    }

	public List<ProjectGroup> getChildren() {
	   return Collections.emptyList();
    }

	public boolean isLeaf() {
	   return true;
    }

	// Link action (0x40000000)
	public int getSourceActions() {
		return TransferHandler.LINK;
	}

	/**
	 * Can't drop on this group.
	 */
	public int getDropAction() {
		// Projects can be dragged out of this group as links (see getSourceActions), but nothing
		// can be dropped onto it.
		return TransferHandler.NONE;
	}
}
