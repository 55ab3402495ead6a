/*
 * Holds one entry of a WebDAV listing as a RemoteFile, setting the inherited name, size and dates
 * and answering the type queries from its two flags.
 */
package info.cqs.remotefs.webdav;

import info.cqs.remotefs.RemoteFile;

import java.util.Date;

public class WebDavFile extends RemoteFile {

    private boolean isDirectory;
    private boolean isLink;

    public WebDavFile(String name, long size, Date date, boolean isDirectory, boolean isLink) {
        this.name = name;
        this.size = size;
        // One date serves as both creation and modification time.
        this.creationDate = date;
        this.modificationDate = date;
        this.isDirectory = isDirectory;
        this.isLink = isLink;
    }

    @Override
    public boolean isFile() {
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
