package se.dradedex.io;

import java.io.File;

import se.dradedex.milenix.AlbumBean;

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
     * The target of a link file; any other file is its own target.
     */
    public static File targetOf(File f)
    {
        return f instanceof LinkFile ? ((LinkFile) f).getTarget() : f;
    }

    /**
     * The link of a link file; any other file is returned as it is.
     */
    public static File linkOf(File f)
    {
        return f instanceof LinkFile ? ((LinkFile) f).getLink() : f;
    }

    /**
     * A dynamic link has a relative target path, which is resolved against the album's image
     * folder when an album is made.
     */
    public boolean isDynamic()
    {
        return !target.isAbsolute();
    }

    /**
     * The link with its target resolved against the engine's root image folder, named after the
     * target.
     */
    public File getResolvedLink(AlbumBean engine)
    {
        File resolved = new File(engine.getRootImageDir(), target.getPath());
        return new LinkFile(link.getParentFile(), resolved.getName(), resolved);
    }

    /**
     * For example, "album/pic.jpg -> /photos/pic.jpg".
     */
    public String toString()
    {
        return link.toString() + " -> " + super.toString();
    }
}
