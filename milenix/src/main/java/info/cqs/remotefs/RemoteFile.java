package info.cqs.remotefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * RemoteFile represents an item in the remote filesystem such as a file or
 * directory.
 *
 */
public abstract class RemoteFile implements Comparable {

	protected String name;
	protected Date creationDate;
	protected Date modificationDate;
	protected long size;

	protected RemoteFile() {
	}

	/**
	 * Return weather or not File is a regular file.
	 * 
	 * @return true if file is a regular file
	 */  
	public abstract boolean isFile();

	/**
	 * Return weather or not File is a directory.
	 * 
	 * @return true if file is a directory
	 */
	public abstract boolean isDirectory();

	/**
	 * Return weather or not File is a symbolic link.
	 * 
	 * @return true if file is a symbolic link
	 */
	public abstract boolean isLink();


	/**
	 * Returns file short name without path.
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns full file path.
	 * @return
	 */
	public String getFullPath() {
		// The default full path is just the name. compareTo, equals and hashCode all depend on
		// this value.
		return getName();
	}

	/**
	 * Returns file creation date.
	 * @return
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Returns file modification date.
	 * @return
	 */
	public Date getModificationDate() {
		return modificationDate;
	}

	/**
	 * Returns file size in bytes.
	 * @return
	 */
	public long size() {
		return size;
	}

	private static String dateFormat1="MMM d HH:mm";
	private static String dateFormat2="MMM d yyyy";

	protected Date parseDate(String date) {
		try {
			// A colon marks the listing form without a year, so the current year is assumed unless
			// that puts the date more than a day in the future, then the previous year. Month names
			// parse in English.
			if (date.indexOf(":")>=0) {
				// Format 1: e.g. "Nov  2 21:58"
				SimpleDateFormat df=new SimpleDateFormat(dateFormat1, Locale.ENGLISH);
				Date d=df.parse(date);
				Calendar cal=Calendar.getInstance();
				int year=cal.get(Calendar.YEAR);
				cal.setTime(d);
				cal.set(Calendar.YEAR,year);
				if (cal.getTimeInMillis() > System.currentTimeMillis() + 24L * 60 * 60 * 1000) {
					cal.set(Calendar.YEAR,year-1);
				}
				return cal.getTime();
			}
			else {
				// Format 2: e.g. "Oct 18  2012"
				SimpleDateFormat df=new SimpleDateFormat(dateFormat2, Locale.ENGLISH);
				return df.parse(date);
			}
		} catch (ParseException e) {
			// Unparseable input yields the current time instead of an exception.
			return new Date();
		}
	}

	/**
	 * Compares the remote files alphabetically by their full path name.
	 * Directories will appear before files.
	 *
	 * @param other
	 * @return
	 */
	public int compareTo(Object other) {
		// The 10000 offset puts directories first. For example, directory "b" against file "a"
		// gives 1 - 10000 = -9999. Between two directories, or two files, the offsets cancel.
		int diff = Integer.signum(getFullPath().compareToIgnoreCase(((RemoteFile) other).getFullPath()));
		if (isDirectory()) {
			diff -= 10000;
		}
		if (((RemoteFile)other).isDirectory()) {
			diff += 10000;
		}
		return diff;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Equality needs the exact same class and a case-sensitive full path, while compareTo
		// ignores case.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RemoteFile other = (RemoteFile) obj;
		if ((this.getFullPath() == null) ? (other.getFullPath() != null) : !this.getFullPath().equals(other.getFullPath())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 17 * hash + (this.getFullPath() != null ? this.getFullPath().hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "RemoteFile {" + getFullPath() + "\t" + size() + "\t" + getModificationDate() + "}\n";
	}
}
