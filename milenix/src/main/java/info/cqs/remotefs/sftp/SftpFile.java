/*
 * Describes one remote directory entry from a JSch listing. The name comes from the entry's
 * filename, and the other attributes are parsed in the constructor from the entry's long listing
 * line: permissions, link count, owner, group, size and a three-token date. The accessors reparse
 * when the parsed flag is unset, so they return the values taken from that line.
 */
package info.cqs.remotefs.sftp;

import com.jcraft.jsch.ChannelSftp;

import info.cqs.remotefs.RemoteFile;

import java.util.Date;
import java.util.StringTokenizer;

public class SftpFile extends RemoteFile {
    private String line;
    private boolean parsed = false;
    private String permissions;
    private int count;
    private String owner;
    private String group;

    public SftpFile(ChannelSftp.LsEntry entry, SftpAdapter adapter) {
        name = adapter.fromUTF8(entry.getFilename());
        line = entry.getLongname();
        parseUnixLine(line);
    }

    private boolean isParsed() {
        return parsed;
    }

    /**
     * Splits on spaces: "-rw-r--r-- 1 user group 1024 Jan 5 12:00 a.txt" gives permissions
     * "-rw-r--r--", count 1, size 1024 and date "Jan 5 12:00". Too few tokens or a non-numeric
     * count or size throw from the constructor.
     */
    private void parseUnixLine(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        permissions = st.nextToken();
        count = Integer.parseInt(st.nextToken());
        owner = st.nextToken();
        group = st.nextToken();
        size = Long.parseLong(st.nextToken());
        StringBuilder date = new StringBuilder();
        date.append(st.nextToken());
        date.append(" ").append(st.nextToken());
        date.append(" ").append(st.nextToken());
        // The long line holds one timestamp, so creation and modification date are set to the same
        // value.
        Date d = parseDate(date.toString());
        creationDate = d;
        modificationDate = d;
        parsed = true;
    }

    public boolean isFile() {
        if (!isParsed())
            parseUnixLine(line);
        // Anything not marked as a directory counts as a file, including links.
        return (!permissions.startsWith("d"));
    }

    public boolean isDirectory() {
        if (!isParsed())
            parseUnixLine(line);
        return (permissions.startsWith("d"));
    }

    public boolean isLink() {
        if (!isParsed())
            parseUnixLine(line);
        return (permissions.startsWith("l"));
    }

    /**
     * @see info.cqs.remotefs.RemoteFile#getCreationDate()
     */
    public Date getCreationDate() {
        if (!isParsed())
            parseUnixLine(line);
        return super.getCreationDate();
    }

    /**
     * @see info.cqs.remotefs.RemoteFile#getModificationDate()
     */
    public Date getModificationDate() {
        if (!isParsed())
            parseUnixLine(line);
        return super.getModificationDate();
    }

    /**
     * @see info.cqs.remotefs.RemoteFile#size()
     */
    public long size() {
        if (!isParsed())
            parseUnixLine(line);
        return super.size();
    }


}
