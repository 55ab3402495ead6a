/*
 * Builds a file name from the containing folder's name, the album object's title and comment, and
 * its XMP keywords, each part switched on by its own flag and joined by the separator. The file's
 * own extension is then appended, the result is cropped to maxLength and finally passed through
 * makeWebSafe.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;

import se.dradedex.util.IO;

public class SEOFileNamer extends StandardFileNamer {
	private char separator = '-';
	private boolean useFolderName = true;
	private boolean useTitle = true;
	private boolean useCaption = true;
	private boolean useKeywords = true;
	private int maxLength = 64;

	@Override
	public String createName(AlbumObject ao, FileNamerContext context) {
		// The folder name goes in first without a separator because the buffer is still empty.
		// Example: folder "Trip", title "Beach", no comment, keywords "sun" and a .jpg file give
		// "Trip-Beach-sun.jpg" before cropping.
		StringBuilder buf = new StringBuilder();
		if (useFolderName)
			buf.append(context.getFolder().getName());
		if (useTitle)
			append(ao.getTitle(), buf);
		if (useCaption)
			append(ao.getComment(), buf);
		if (useKeywords) {
			String keywords = "";
			XmpManager mgr = ao.getXmpManager();
			if (mgr != null) {
				try {
					// If reading the keywords fails, keywords stays empty and append adds nothing
					// for it.
					keywords = mgr.getKeywords();
				} catch (XMPException ex) {
					// ignore
				}
			}
			append(keywords, buf);
		}
		buf.append('.').append(IO.extensionOf(ao.getFile()));
		// Cropping runs before makeWebSafe, so the length limit applies to the name before it is
		// made web safe.
		return makeWebSafe(cropLength(buf.toString()));
	}

	/**
	 * Null or empty parts are skipped. The emptiness check comes before trim, so a part of only
	 * spaces still adds a separator with nothing after it.
	 */
	protected StringBuilder append(String part, StringBuilder buf) {
		if (part != null && part.length() > 0) {
			if (buf.length() > 0)
				buf.append(separator);
			buf.append(part.trim());
		}
		return buf;
	}

	/**
	 * Keeps the extension whole and shortens only the base name. Example: with maxLength 64 and
	 * extension "jpg", the base is cut to 60 characters, and 60 + ".jpg" gives exactly 64.
	 */
	protected String cropLength(String name) {
		if (name.length() > maxLength) {
			String base = IO.baseName(name);
			String ext = IO.extensionOf(name);
			name = base.substring(0, maxLength - (ext.length() + 1)) + "."
					+ ext;
		}
		return name;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public boolean isUseCaption() {
		return useCaption;
	}

	public void setUseCaption(boolean useCaption) {
		this.useCaption = useCaption;
	}

	public boolean isUseFolderName() {
		return useFolderName;
	}

	public void setUseFolderName(boolean useFolderName) {
		this.useFolderName = useFolderName;
	}

	public boolean isUseKeywords() {
		return useKeywords;
	}

	public void setUseKeywords(boolean useKeywords) {
		this.useKeywords = useKeywords;
	}

	public boolean isUseTitle() {
		return useTitle;
	}

	public void setUseTitle(boolean useTitle) {
		this.useTitle = useTitle;
	}

}
