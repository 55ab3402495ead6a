/*
 * Base for listing entries: subclasses fill in name, dates and size and report whether an entry is
 * a file, directory or link. Identity rests on getKey, which prefixes directories with a slash.
 * equals, hashCode and compareTo all use that key, so a file and a directory with the same name
 * stay distinct in sets and sort apart.
 */
package net.milenix.remotefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import se.dradedex.util.IO;

public abstract class RemoteFile implements Comparable {

    protected String name;
    protected Date creationDate, modificationDate;
    protected long size;

    protected RemoteFile() {
    }

    /**
     * @return true if it represents a file rather than a directory.
     */
    public abstract boolean isFile();

    public abstract boolean isDirectory();

    public abstract boolean isLink();

    public String getName() {
        return name;
    }

    public String getParentPath() {
        // The full path defaults to the name, so without an override this is the parent of the
        // bare name.
        return IO.parentPath(getFullPath());
    }

    public String getFullPath() {
        return getName();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public long size() {
        return size;
    }

    //dateformat depends on if there is a year or not
    private static String dateFormat1 = "MMM d HH:mm";
    private static String dateFormat2 = "MMM d yyyy";

    /**
     * Parse an ugly dateformat returned from ls
     *
     * @param date in format
     * @return an extracted Date
     */
    protected Date parseDate(String date) {
        try {
            // A colon means the text carries a time of day and no year, matching the first
            // pattern; otherwise the year pattern applies.
            if (date.indexOf(':') >= 0) {
                SimpleDateFormat df = new SimpleDateFormat(dateFormat1, Locale.ENGLISH);
                Date d = df.parse(date);
                //must add current year (previous year for a later month), since dateFormat1 yields 1970
                //if parsed
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                cal.setTime(d);
                cal.set(Calendar.YEAR, cal.get(Calendar.MONTH) > month ? year - 1 : year);
                return cal.getTime();

            } else {
                SimpleDateFormat df = new SimpleDateFormat(dateFormat2, Locale.ENGLISH);
                return df.parse(date);
            }
        } catch (ParseException e) {
            // Any unparseable text yields the current time instead of an error.
            return new Date();
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(getKey());
        return hash;
    }

    public String getKey() {
        // Example: directory photos gives /photos and file photos gives photos; compareTo orders
        // keys as strings, so /photos sorts before names starting with letters or digits.
        return (isDirectory()?"/":"")+getFullPath();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The same-class check means entries of different subclasses are never equal even with
        // equal keys, although compareTo ranks them as equal.
        if (getClass() != obj.getClass()) return false;
        final RemoteFile other = (RemoteFile) obj;
        return Objects.equals(getKey(), other.getKey());
    }

    @Override
    public int compareTo(Object other) {
        return getKey().compareTo(((RemoteFile) other).getKey());
    }

    @Override
    public String toString() {
        return "RemoteFile {"+getFullPath()+"\t"+size()+"\t"+getModificationDate()+"}\n";
    }
}
