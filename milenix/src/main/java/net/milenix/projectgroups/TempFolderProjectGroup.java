package net.milenix.projectgroups;

import java.util.Collections;
import java.util.List;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Msg;

/**
 * A temporary folder node used to enter new folder name in the tree.
 */
public class TempFolderProjectGroup extends FolderProjectGroup implements Temporary {

	/**
	 * Stands in for a new group while its name is typed into the tree.
	 */
	public TempFolderProjectGroup(FolderProjectGroup parent) {
		super(parent, Msg.get("ui.newGroup"));
	}

	/**
	 * A group that has only been named so far holds no projects or children.
	 */
	public List<AlbumProject> getProjects() {
	   return Collections.emptyList();
    }

	public List<ProjectGroup> getChildren() {
		return Collections.emptyList();
	}
}
