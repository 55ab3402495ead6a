/*
 * Wraps one SFTP directory entry as a RemoteFile. The name comes from the entry's file name, and
 * the type, link count, owner, group, size and date come from its ls -l style long line, which the
 * constructor parses at once.
 */
package net.milenix.remotefs.sftp;

import com.jcraft.jsch.ChannelSftp;

import java.util.Date;
import java.util.StringTokenizer;

import net.milenix.remotefs.RemoteFile;

public class SftpFile extends RemoteFile {

    private String line;
    private boolean parsed = false;

    private String permissions;
    private int count;
    private String owner;
    private String group;

    public SftpFile(ChannelSftp.LsEntry entry, SftpAdapter connection) {
        name = connection.fromUTF8(entry.getFilename());
        // The long line is kept so that getters can parse it again if the parsed flag is not set.
        line = entry.getLongname();
        // Unix only
        parseUnixLine(line);
    }

    private boolean isParsed() {
        return parsed;
    }

    private void parseUnixLine(String line) {
        // StringTokenizer skips runs of spaces, so padded columns still split into single tokens.
        StringTokenizer st = new StringTokenizer(line, " ");
        permissions = st.nextToken();
        count = Integer.parseInt(st.nextToken());
        owner = st.nextToken();
        group = st.nextToken();
        // For "-rw-r--r-- 1 user users 1024 Mar 5 10:42 a.txt" the size is 1024, and the three
        // date tokens give "Mar 5 10:42".
        size = Long.parseLong(st.nextToken());
        StringBuilder date = new StringBuilder();
        date.append(st.nextToken());
        date.append(" ").append(st.nextToken());
        date.append(" ").append(st.nextToken());
        Date d = parseDate(date.toString());
        // The long line holds only one date, so creation and modification dates are the same.
        creationDate = d;
        modificationDate = d;
        parsed = true;
    }

    @Override
    public boolean isFile() {
        if (!isParsed()) {
            parseUnixLine(line);
        }
        // Anything not marked 'd' counts as a file, including links marked 'l'.
        return !permissions.startsWith("d");
    }

    @Override
    public boolean isDirectory() {
        if (!isParsed()) {
            parseUnixLine(line);
        }
        return permissions.startsWith("d");
    }

    @Override
    public boolean isLink() {
        if (!isParsed()) {
            parseUnixLine(line);
        }
        return permissions.startsWith("l");
    }

    @Override
    public Date getCreationDate() {
        if (!isParsed()) {
            parseUnixLine(line);
        }
        return super.getCreationDate();
    }

    @Override
    public Date getModificationDate() {
        if (!isParsed()) {
            parseUnixLine(line);
        }
        return super.getModificationDate();
    }

    public long size() {
        if (!isParsed()) {
            parseUnixLine(line);
        }
        return super.size();
    }

}
