/*
 * Holds one remote listing entry built by the FTP adapters, filling the name, size and date fields
 * inherited from RemoteFile and keeping directory and link flags.
 */
package info.cqs.remotefs.ftp;

import info.cqs.remotefs.RemoteFile;

import java.util.Date;

public class FtpFile extends RemoteFile {
	private boolean isDirectory;
	private boolean isLink;

	public FtpFile(String name, long size, Date date, boolean isDirectory, boolean isLink) {
		this.name = name;
		this.size = size;
        // The one date given serves as both creation and modification date.
        this.creationDate = date;
        this.modificationDate = date;
		this.isDirectory = isDirectory;
		this.isLink = isLink;
	}

	@Override
	public boolean isFile() {
		// Anything that is not a directory counts as a file, links included.
		return !isDirectory;
	}

	@Override
	public boolean isDirectory() {
		return isDirectory;
	}

	@Override
    public boolean isLink() {
		return isLink;
	}
}
