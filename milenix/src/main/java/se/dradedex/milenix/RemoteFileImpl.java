/*
 * Holds an in-memory remote file description keyed by a slash-separated full path, with the name
 * taken from the text after the last slash. Instances can be built from a local file relative to a
 * root, from a path, or copied from another RemoteFile.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.util.Date;

import se.dradedex.util.IO;

public class RemoteFileImpl extends RemoteFile
{
	protected String fullPath;
	protected boolean directory = false;
	protected boolean link = false;

	public RemoteFileImpl(File f, File root)
	{
		// The directory flag stays false here even for a local directory until setDirectory is
		// called.
		this(IO.relativePath(f, root), f.length(), f.lastModified());
	}

	public RemoteFileImpl(String fullPath)
	{
		// Size 0 and modification time 0, the epoch.
		this(fullPath, 0, 0);
	}

	public RemoteFileImpl(String fullPath, long size, long modificationDate)
	{
		this.fullPath = fullPath;
		int i = fullPath.lastIndexOf('/');
		// "x/y.jpg" gives name "y.jpg"; with no slash, lastIndexOf returns -1 and the whole path
		// is the name.
		this.name = fullPath.substring(i + 1);
		this.modificationDate = new Date(modificationDate);
		this.size = size;
	}

	public RemoteFileImpl(String dir, RemoteFile rf)
	{
		// The full path comes from dir plus rf's name; rf's own full path is not used.
		fullPath = IO.combinePaths(dir, rf.getName());
		name = rf.getName();
		creationDate = rf.getCreationDate();
		modificationDate = rf.getModificationDate();
		directory = rf.isDirectory();
		link = rf.isLink();
		size = rf.size();
	}

	/**
	 * A copy of another file, kept at the same full path.
	 */
	public RemoteFileImpl(RemoteFile rf)
	{
		this(rf.getFullPath(), rf.size(), rf.getModificationDate().getTime());
		creationDate = rf.getCreationDate();
		directory = rf.isDirectory();
		link = rf.isLink();
	}

	@Override
	public String getFullPath()
	{
		return fullPath;
	}

	public void setFullPath(String fullPath)
	{
		this.fullPath = fullPath;
		// Keeps the name in step with the new path, by the same last-slash rule as the
		// constructor.
		name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
	}

	public void setDirectory(boolean directory)
	{
		this.directory = directory;
	}

	@Override
	public boolean isFile()
	{
		// Anything not flagged as a directory, links included, counts as a file.
		return !isDirectory();
	}

	@Override
	public boolean isDirectory()
	{
		return directory;
	}

	@Override
	public boolean isLink()
	{
		return link;
	}
}
