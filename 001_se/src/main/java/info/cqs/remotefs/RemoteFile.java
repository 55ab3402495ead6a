package info.cqs.remotefs;

/**
 * RemoteFile represents an item in the remote filesystem such as a file or
 * directory.
 * Name, dates, size and date parsing come from the fuller
 * net.milenix.remotefs.RemoteFile, so a RemoteFileFilter accepts these files too;
 * order and equality here stay on the full path, which the upload sets rely on.
 */
public abstract class RemoteFile extends net.milenix.remotefs.RemoteFile {

	protected RemoteFile() {
	}

	/**
	 * Compares the remote files alphabetically by their full path name.
	 * Directories will appear before files.
	 *
	 * @param other
	 * @return
	 */
	public int compareTo(Object other) {
		// The 10000 offset puts directories first. For example, directory "b" against file "a"
		// gives 1 - 10000 = -9999. Between two directories, or two files, the offsets cancel.
		int diff = getFullPath().compareToIgnoreCase(((RemoteFile) other).getFullPath());
		if (isDirectory()) {
			diff -= 10000;
		}
		if (((RemoteFile)other).isDirectory()) {
			diff += 10000;
		}
		return diff;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Equality needs the exact same class and a case-sensitive full path, while compareTo
		// ignores case.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RemoteFile other = (RemoteFile) obj;
		if ((this.getFullPath() == null) ? (other.getFullPath() != null) : !this.getFullPath().equals(other.getFullPath())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 17 * hash + (this.getFullPath() != null ? this.getFullPath().hashCode() : 0);
		return hash;
	}
}
