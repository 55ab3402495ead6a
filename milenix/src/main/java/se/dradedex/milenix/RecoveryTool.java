package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.dradedex.util.IO;

public class RecoveryTool
{
	/**
	 * Creates a zip file containing the project file and the metadata files of all
	 * album levels (comments, album files, meta properties, .milenix contents and web pages),
	 * but no photos. Used to manually recover an album.
	 * @param context the context
	 * @param root the root album level.
	 * @param out the stream the zip file is written to.
	 * @throws IOException
	 */
	public static void createLifeboat(MileNixContext context, AlbumObject root, OutputStream out) throws IOException
	{
		// The caller keeps ownership of out, but closing zout in the finally block also closes it.
		ZipOutputStream zout = new ZipOutputStream(out);
		zout.setLevel(Deflater.DEFAULT_COMPRESSION);
		try
		{
			File projectFile = context.getFrame().projectChooser.getSelectedFile();
			// The project file goes first, at the zip root, under its bare name, so it never
			// collides with an album path.
			writeZipEntry(projectFile.getName(), new FileInputStream(projectFile), zout);
			fillLifeboat(root, zout);
			// finish() writes the central directory. Without it an exception from close() alone
			// could leave a zip that cannot be read.
			zout.finish();
		}
		finally
		{
			zout.close();
		}
	}

	/**
	 * Recurses depth first over folders. Each folder's entries are written under its path from the
	 * root, so the zip mirrors the album tree.
	 */
	private static void fillLifeboat(AlbumObject folder, ZipOutputStream zout) throws IOException
	{
		File file = folder.getFile();
		File commentsFile = new File(file, "comments.properties");
		File albumfilesFile = new File(file, "albumfiles.txt");
		File metaFile = new File(file, "meta.properties");
		File milenixDir = new File(file, ".milenix");
		String pathFromRoot = folder.getPathFromRoot();
		// The root has an empty path, so it gets no directory entry. An entry named "/" would be
		// written otherwise.
		if (!"".equals(pathFromRoot))
		{
			// include this directory, even if it is empty.
			ZipEntry e = new ZipEntry(pathFromRoot + "/");
			zout.putNextEntry(e);
		}
		if (commentsFile.exists())
		{
			writeZipEntry(IO.combinePaths(pathFromRoot, commentsFile.getName()), new FileInputStream(commentsFile), zout);
		}
		if (albumfilesFile.exists())
		{
			writeZipEntry(IO.combinePaths(pathFromRoot, albumfilesFile.getName()), new FileInputStream(albumfilesFile), zout);
		}
		if (metaFile.exists())
		{
			writeZipEntry(IO.combinePaths(pathFromRoot, metaFile.getName()), new FileInputStream(metaFile), zout);
		}
		if (milenixDir.exists())
		{
			String milenixPath = IO.combinePaths(pathFromRoot, ".milenix");
			ZipEntry e = new ZipEntry(milenixPath + "/");
			zout.putNextEntry(e);
			// Only plain files directly inside .milenix are copied. Subdirectories of .milenix are
			// skipped, and listFiles() returning null here would throw.
			for (File f : milenixDir.listFiles())
			{
				if (f.isFile())
				{
					writeZipEntry(IO.combinePaths(milenixPath, f.getName()), new FileInputStream(f), zout);
				}
			}
		}
		for (AlbumObject ao : folder.getChildren())
		{
			if (ao.isFolder())
			{
				fillLifeboat(ao, zout);
			}
			else if (ao.getCategory() == Category.webPage)
			{
				writeZipEntry(IO.combinePaths(pathFromRoot, ao.getName()), new FileInputStream(ao.getFile()), zout);
			}
		}
	}

	private static void writeZipEntry(String path, InputStream in, ZipOutputStream out) throws IOException
	{
		ZipEntry ze = new ZipEntry(path);
		out.putNextEntry(ze);
		try
		{
			// A read of 0 bytes writes nothing and loops again. Only -1 ends the copy.
			byte[] b = new byte[32768];
			int bytesRead = 0;
			while (bytesRead >= 0)
			{
				bytesRead = in.read(b);
				if (bytesRead > 0)
				{
					out.write(b, 0, bytesRead);
				}
			}
			out.closeEntry();
		}
		finally
		{
			// The input stream is closed even when writing fails. Each caller opens a fresh stream
			// for every entry.
			in.close();
		}
	}
}
