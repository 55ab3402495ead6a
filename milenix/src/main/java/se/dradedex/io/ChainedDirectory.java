/*
 * Presents a directory layered over a chain of background directories, so lookups and listings
 * fall through to later layers for names the front directory lacks. getFile tries the front
 * directory first and recurses into the background on a miss. listFiles merges the names of all
 * layers, with the front copy winning, and can sort the result by name.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ChainedDirectory extends File implements Serializable
{
    /**
     * Next layer in the chain; null ends it.
     */
    private ChainedDirectory backgroundDir;

    private boolean sortFileList;

    public boolean isSortFileList()
    {
        return sortFileList;
    }

    public void setSortFileList(boolean b)
    {
        sortFileList = b;
    }

    public ChainedDirectory(File dir)
    {
        super(dir.getAbsolutePath());
        if (dir == null)
            throw new NullPointerException();
    }

    public ChainedDirectory(File dir, ChainedDirectory backgroundDir)
    {
        super(dir.getAbsolutePath());
        if (dir == null)
            throw new NullPointerException();
        this.backgroundDir = backgroundDir;
    }

    public File getDirectory()
    {
        return new File(this.getAbsolutePath());
    }

    public ChainedDirectory getBackgroundDirectory()
    {
        return backgroundDir;
    }

    public File getFile(String name)
    {
        File f = new File(this, name);
        // When no layer has the name, the recursion returns the non-existent File from the last
        // directory in the chain, not from this one.
        if (!f.exists() && (backgroundDir != null))
        {
            return backgroundDir.getFile(name);
        } else
            return f;
    }

    public File[] listFiles()
    {
        return listFiles((FileFilter) null);
    }

    public File[] listFiles(FileFilter filter)
    {
        File[] files = doListFiles(filter);
        // The merged list comes from a HashMap, so its order is unspecified unless sorting is on;
        // sorting compares names only, case-sensitively.
        if (sortFileList)
        {
            Arrays.sort(files, new Comparator<File>()
            {
                public int compare(File o1, File o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        return files;
    }
    
    private File[] doListFiles(FileFilter filter)
    {
        File[] files = super.listFiles(filter);
        // super.listFiles gives null when this path cannot be listed as a directory; an empty
        // array lets the merge and the sort proceed.
        if (files == null)
            files = new File[0];
        if (backgroundDir != null)
        {
            // Listing the background recurses through the whole chain with the same filter, so a
            // name present in several layers resolves to the frontmost copy.
            File[] bgfiles = backgroundDir.listFiles(filter);
            Map<String,File> allfiles = new HashMap<String,File>();
            for (int i = 0; i < files.length; i++)
            {
                allfiles.put(files[i].getName(), files[i]);
            }
            for (int i = 0; i < bgfiles.length; i++)
            {
                if (!allfiles.containsKey(bgfiles[i].getName()))
                    allfiles.put(bgfiles[i].getName(), bgfiles[i]);
            }
            return allfiles.values().toArray(new File[] {});
        } else
            return files;
    }
}
