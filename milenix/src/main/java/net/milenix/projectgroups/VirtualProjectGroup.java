package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.TransferHandler;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;

/**
 * A "virtual" project group that can contain projects from anywhere.
 * The directory content will be ignored. Instead there is a project file that
 * contains the paths of the member projects.
 */
public class VirtualProjectGroup extends FolderProjectGroup implements VirtualGroup {

	static final Icon ICON = Icons.get("project-group-virtual", 20);
	public static final String PROJECTS_FILE_NAME = "milenix-projects.txt";
	private PathDatabase db;

	public VirtualProjectGroup(Supplier<File> locationSupplier) {
	   super(locationSupplier);
		init();
	}

	public VirtualProjectGroup(ProjectGroup parent, String name) {
		super(parent, name);
		init();
	}

	private File getBackingFile() {
		return new File(getLocation(), PROJECTS_FILE_NAME);
	}

	private void init() {
		// Membership is stored as absolute paths in milenix-projects.txt inside the group
		// directory, not taken from the directory contents.
		db = new PathDatabase(getBackingFile());
	}

	@Override
	public List<AlbumProject> getProjects() {
		// Loaded lazily; paths whose project fails to load are skipped but stay in the path file.
		if (projects == null) {
			projects = new ArrayList<AlbumProject>();
			MileNixContext context = MileNixContext.getInstance();
			for (String path : db.getPaths()) {
				try {
					AlbumProject ap = new AlbumProject(new File(path), context.getAlbumObjectfactory());
					projects.add(ap);
				} catch (IOException e) {
					// Ignore invalid projects for now.
				}
			}
		}
		return projects;
	}

	public void addProject(AlbumProject ap) {
		// The check depends on AlbumProject.equals; a project already present is not written
		// again.
		if(!getProjects().contains(ap)) {
			db.addPath(ap.getProjectFile().getAbsolutePath());
			getProjects().add(ap);
		}
	}

	/**
	 * Removes the path from the file and the project from the cached list.
	 */
	public void removeProject(AlbumProject ap) {
		db.removePath(ap.getProjectFile().getAbsolutePath());
		getProjects().remove(ap);
	}

	/**
	 * Replaces one project file with another, if it is part of this group.
	 */
	public void replaceFile(File fromProjectFile, File toProjectFile) {
		for (Iterator<AlbumProject> it = getProjects().iterator(); it.hasNext();) {
			AlbumProject ap = it.next();
			// Every matching project is updated, and the path file is rewritten to match.
			if (ap.getProjectFile().equals(fromProjectFile)) {
				ap.setProjectFile(toProjectFile);
				db.removePath(fromProjectFile.getAbsolutePath());
				db.addPath(toProjectFile.getAbsolutePath());
			}
		}
	}

	@Override
	public String getDescription() {
	   return null;
    }

	@Override
	public Icon getIcon() {
	   return ICON;
	}

	@Override
	public void createBackingFiles() throws IOException {
	   super.createBackingFiles();
		File backingFile = getBackingFile();
		if (!backingFile.exists()) {
			backingFile.createNewFile();
		}
	}

	// Link action (0x40000000)
	public int getSourceActions() {
		return TransferHandler.LINK;
	}

	/**
	 * Can always drop projects onto a "virtual" group.
	 */
	public int getDropAction() {
		// Always accepts a link, since members are only references to projects stored elsewhere.
		return TransferHandler.LINK;
	}

	@Override
	public void delete() throws GroupNotEmptyException {
		// Delete refuses while the group has members; the path file has to go before the directory
		// can be removed.
		if (!getProjects().isEmpty()) {
			throw new GroupNotEmptyException();
		}
		getBackingFile().delete();
		super.delete();
	}
}
