/*
 * Represents a project group as a directory on disk. Subdirectories whose names are wrapped in
 * square brackets become child groups, and subdirectories holding a .jap settings file become
 * album projects. The directory comes from a supplier on each call, so a child built from a parent
 * and a name follows the parent's current location. Both lists are built lazily and cached:
 * invalidate and setLocation clear them, and projects are also rescanned when the directory's
 * modification time is newer than the last scan.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.TransferHandler;

import se.dradedex.io.CachedFile;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;

public class FolderProjectGroup extends AbstractProjectGroup {

	private static AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
	
	private static final Icon ICON = Icons.get("project-group", 20);
	
	/**
	 * Evaluated on every getLocation call; setLocation swaps it for a fixed file.
	 */
	private Supplier<File> locationSupplier;
	
	/**
	 * Time of the last project scan; it is reset to Long.MIN_VALUE after a failed listing so the
	 * next call scans again.
	 */
	private long lastRefreshed;

	protected List<AlbumProject> projects;

	protected List<ProjectGroup> children;

	protected FolderProjectGroup(Supplier<File> locationSupplier) {
		this.locationSupplier = locationSupplier;
	}
	
	protected FolderProjectGroup(ProjectGroup parent, String name) {
		// Need to eta-expand here, because the instance hasn't been initialized at the
		// time called.
		this(() -> new File(parent.getLocation(), addBrackets(name)));
		// this(...) must come first, so parent is assigned after the supplier is installed; the
		// lambda captures the parameters, not the field.
		this.parent = parent;
	}

	/**
	 * For example, the directory "[Travel]" gives "Travel".
	 */
	public String getName() {
		return trimBrackets(getLocation().getName());
	}

	public void setName(String name) throws GroupAlreadyExistsException {
		File oldPath = getLocation();
		// Under a folder parent the new directory gets brackets, so "Trips" becomes
		// <parent>/[Trips]; otherwise it is a sibling named exactly as given. Any rename failure,
		// not only a name clash, is reported as GroupAlreadyExistsException.
		if (parent instanceof FolderProjectGroup) {
			File newLocation = locationFor(parent, name);
			if (!getLocation().renameTo(newLocation)) {
				throw new GroupAlreadyExistsException(name);
			} else {
				// Replaces the supplier with a fixed path, so the group stops following its
				// parent's location, and clears the cached lists before listeners get the old and
				// new paths.
				setLocation(locationFor(parent, name));
				ProjectGroups.getInstance().groupRenamed(this, oldPath, getLocation());
			}

		} else {
			// Parent is not a folder group
			File parentDir = getLocation().getParentFile();

			File newLocation = new File(parentDir, name);
			if (!getLocation().renameTo(newLocation)) {
				throw new GroupAlreadyExistsException(name);
			} else {
				setLocation(new File(parentDir, name));
				ProjectGroups.getInstance().groupRenamed(this, oldPath, getLocation());

			}
		}
	}

	public String getDescription() {
		return getLocation().getAbsolutePath();
	}

	public Icon getIcon() {
		return ICON;
	}

	public File getLocation() {
		return locationSupplier.get();
	}
	
	protected void setLocation(File location) {
		this.locationSupplier = () -> location;
		invalidate();
	}

	public List<AlbumProject> getProjects() {
		// Rescans when nothing is cached or the directory changed after the last scan; the
		// timestamp is taken before scanning, so changes made during the scan cause another one.
		if (projects == null || getLocation().lastModified() > lastRefreshed) {
			lastRefreshed = System.currentTimeMillis();
			projects = new ArrayList<AlbumProject>();
			MileNixContext context = MileNixContext.getInstance();
			File loc = getLocation();
			// A missing directory leaves an empty list cached; its lastModified is 0, so there is
			// no rescan until the directory appears.
			if (!loc.exists())
				return projects;
			try {
				CachedFile[] files = CachedFile.listContent(loc, f -> f.isDirectory());
				for (File projDir : files) {
					try {
						File projFile = new File(projDir, "milenix-settings.jap");
						// Project directories may have other jap file names. The first
						// occurrence should be good enough
						if (!projFile.exists()) {
							// Falls back to the first .jap file in listing order when the usual
							// settings file is absent.
							Optional<CachedFile> firstFound = Stream.of(CachedFile.listContent(projDir))
									.filter(f -> f.getName().endsWith(".jap")).findFirst();
							if (firstFound.isPresent()) {
								projFile = firstFound.get();
							}
						}

						if (projFile.exists()) {
							try {
								// A project that fails to load is skipped silently, while a
								// failure listing one project directory is printed and the loop
								// moves on.
								AlbumProject ap = new AlbumProject(projFile, context.getAlbumObjectfactory());
								projects.add(ap);
							} catch (IOException e) {
								// Skip projects that can't be read
							}
						}

					} catch (IOException ex) {
						System.err.println(ex.toString());
					}

				}
			} catch (IOException ex) {
				System.err.println(ex.toString());
				lastRefreshed = Long.MIN_VALUE;
			}

		}
		return projects;
	}

	/**
	 * The next getChildren or getProjects call rescans the directory.
	 */
	public void invalidate() {
		children = null;
		projects = null;
	}

	private void ensureInitialized() {
		// Already initialized?
		if (children == null) {
			children = new ArrayList<>();
			// Only bracketed subdirectories become children, named without brackets; a null
			// listing leaves an empty list cached until invalidate.
			File[] files = getLocation().listFiles();
			if (files != null) { // listFiles may return null
				for (File f : files) {
					String name = f.getName();
					if (f.isDirectory() && hasBrackets(name)) {
						children.add(ProjectGroup.createInstance(this, trimBrackets(name)));
					}
				}
				Collections.sort(children);
			}
		}
	}
	
	/**
	 * Checks if a group already exists in the parent. Throws a GroupAlreadyExistsException if it exists.
	 * @param child the group to check
	 */
	public void addGroup(FolderProjectGroup child) throws GroupAlreadyExistsException {
		// Only checks: names are compared case-insensitively, so "Travel" clashes with "travel",
		// and Temporary groups are ignored. Nothing is added to children or created on disk.
		if (getChildren().stream().filter(pg -> !(pg instanceof Temporary)).anyMatch(pg -> pg.getName().equalsIgnoreCase(child.getName()))) {
			throw new GroupAlreadyExistsException(child.getName());
		}
	}
	
	public void delete() throws GroupNotEmptyException {
		// Delete the .DS_Store file. That might prevent the delete from working.
		File dsStore = new File(getLocation(), ".DS_Store");
		dsStore.delete(); // Result ignored; a failing directory delete below is reported instead.
		// File.delete removes only an empty directory, so a directory that still has entries ends
		// in GroupNotEmptyException.
		if (!getLocation().delete())
			throw new GroupNotEmptyException();
	}

	/**
	 * True only for a string of two or more characters that starts with '[' and ends with ']';
	 * "[]" counts.
	 */
	public static boolean hasBrackets(String s) {
		return !(s.equals(trimBrackets(s)));
	}

	/**
	 * Strips a single pair only: "[[a]]" gives "[a]".
	 */
	public static String trimBrackets(String s) {
		if (s.length() < 2)
			return s;
		if (s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']') {
			return s.substring(1, s.length() - 1);
		} else {
			return s;
		}
	}

	private static String addBrackets(String s) {
		return "[" + s + "]";
	}

	public List<ProjectGroup> getChildren() {
		ensureInitialized();
		return children;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void createBackingFiles() throws IOException {
		if (!getLocation().exists()) {
			// Creates only the last directory; Files.createDirectory throws if the parent
			// directory does not exist.
			Files.createDirectory(getLocation().toPath());
		}
	}

	@Override
	public int getSourceActions() {
		// Copy and move (0x3) combined with flag bit 0x40000000
		return TransferHandler.COPY_OR_MOVE | TransferHandler.LINK;
	}

	@Override
	public int getDropAction() {
		return TransferHandler.MOVE;
	}
	
	/**
	 * Uses the same path rule as the parent-and-name constructor but resolves it once: parent
	 * /albums with "Travel" gives /albums/[Travel].
	 */
	public static File locationFor(ProjectGroup parent, String name) {
		return new File(parent.getLocation(), addBrackets(name));
	}

}
