package net.milenix.projectgroups;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Msg;

/**
 * Temporary node for a new virtual group.
 * A temporary folder node used to enter new folder name in the tree.
 */
public class TempVirtualProjectGroup extends FolderProjectGroup implements Temporary {

	/**
	 * The placeholder extends FolderProjectGroup, so only its icon marks it as a virtual group
	 * while it is being named.
	 */
	public TempVirtualProjectGroup(FolderProjectGroup parent) {
		super(parent, Msg.get("ui.newGroup"));
	}

	public List<AlbumProject> getProjects() {
	   return Collections.emptyList();
    }

	public List<ProjectGroup> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * Shows the virtual-group icon so the placeholder looks like the group about to be created.
	 */
	public Icon getIcon() {
		return VirtualProjectGroup.ICON;
	}
}
