package se.dradedex.io;

import java.io.File;

/**
 * Represents a link to a file outside the album. It differs from a normal file in that getName returns the name of the link
 * while getTargetName returns the name of the target.
 */
public class LinkFile extends File
{
    protected File link;

    protected File target;

    public LinkFile(File parent, String name, File target)
    {
        super(target.getParentFile(), target.getName());
        link = new File(parent, name);
        this.target = target;
    }

    public String getName()
    {
        return link.getName();
    }

    public String getTargetName()
    {
        return super.getName();
    }

    /**
     * Against a plain File this compares the link path with that file's path. It can return 0
     * where equals still returns false.
     */
    public int compareTo(File other)
    {
        File f = other;
        if (other instanceof LinkFile)
            f = ((LinkFile) other).getLink();
        return link.compareTo(f);
    }

    public int hashCode()
    {
        return link.hashCode();
    }

    /**
     * Only another LinkFile with the same link path is equal.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof LinkFile)
        {
            if (compareTo((File) obj) == 0)
                return true;
        }
        return false;
    }

    /**
     * Renaming a link changes nothing and reports success. renameTargetTo moves the target file.
     */
    public boolean renameTo(File dest)
    {
        return true;
    }

    public boolean renameTargetTo(File dest)
    {
        return super.renameTo(dest);
    }

    public File getLink()
    {
        return link;
    }

    public File getTarget()
    {
        return target;
    }

    /**
     * For example, "album/pic.jpg -> /photos/pic.jpg".
     */
    public String toString()
    {
        return link.toString() + " -> " + super.toString();
    }
}
