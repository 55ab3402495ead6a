/*
 * Listing entry for one FTP item, built with every field at once; the single date fills both the
 * creation and modification times.
 */
package net.milenix.remotefs;

import java.util.Date;

public class FtpFile extends RemoteFile {

    private boolean isDirectory;
    private boolean isLink;

    public FtpFile(String name, long size, Date date, boolean isDirectory, boolean isLink) {
        this.name = name;
        this.size = size;
        this.creationDate = date;
        this.modificationDate = date;
        this.isDirectory = isDirectory;
        this.isLink = isLink;
    }

    @Override
    public boolean isFile() {
        // A link that is not flagged as a directory counts as a file here.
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
