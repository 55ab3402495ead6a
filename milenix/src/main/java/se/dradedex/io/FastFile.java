/*
 * Wraps a File and caches its directory flag, modification time, metadata and properties after the
 * first query, so repeated checks skip the file system. For a LinkFile, the wrapper's own path is
 * the link's path. Time, metadata and properties come from the wrapped file, which unWrap returns.
 * Only setLastModified refreshes a cache, so other changes on disk after the first query are not
 * seen.
 */
package se.dradedex.io;

import java.io.File;
import java.io.IOException;

import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.AlbumObjectProperties;

public class FastFile extends File
{
    private boolean directory;

    private boolean isDirectoryAsked;

    private long modificationDate = 0;

    private File originalFile;

    private AlbumObjectMetadata meta;

    private AlbumObjectProperties properties;

    public FastFile(File f)
    {
        super(f instanceof LinkFile ? ((LinkFile) f).getLink().getAbsolutePath() : f.getAbsolutePath());
        originalFile = f;
    }

    public final boolean isDirectory()
    {
        if (!isDirectoryAsked)
        {
            directory = super.isDirectory();
            isDirectoryAsked = true;
        }
        return directory;
    }

    public final long lastModified()
    {
        // Zero doubles as "not loaded", so a file reporting 0, as File does when the file does not
        // exist, is asked again on every call.
        if (modificationDate == 0)
        {
            modificationDate = originalFile.lastModified();
        }
        return modificationDate;
    }

    public final boolean setLastModified(long modificationDate)
    {
        boolean ok = originalFile.setLastModified(modificationDate);
        if (ok)
        {
            this.modificationDate = modificationDate;
        }
        return ok;
    }

    public long getCameraDate()
    {
        if (meta == null)
        {
            try
            {
                // Built on first use; an IOException while reading is rethrown unchecked as a
                // RuntimeException.
                meta = new AlbumObjectMetadata(originalFile);
            } catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }
        return meta.getCameraDate();
    }

    public AlbumObjectProperties getProperties()
    {
        if (properties == null)
            properties = new AlbumObjectProperties(originalFile);
        return properties;
    }

    /**
     * Unwrap to get the File that was used to create this FastFile 
     * @return the original File
     */
    public final File unWrap()
    {
        return originalFile;
    }
}
