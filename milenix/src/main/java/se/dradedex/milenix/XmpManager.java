/*
 * Reads, edits and writes the XMP metadata of a JPEG file. init builds one in-memory XMPMeta per
 * instance. It tries the album object's parsed metadata first, then the XMP XML that Sanselan
 * finds in the file, and otherwise starts an empty packet. For album objects it then copies IPTC
 * values into XMP fields that are empty. The getters and setters work only on that packet, and
 * their edits stay in memory until a save method serializes it and rewrites the JPEG bytes through
 * the Sanselan rewriter. Saving back to the source file notifies property-change listeners under
 * the name "xmp".
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.drew.metadata.Metadata;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;

import se.dradedex.util.IO;

public class XmpManager {
	/**
	 * dc_NS holds description, title, creator, rights and subject; xap_NS holds Rating and Label;
	 * xapRights_NS holds WebStatement.
	 */
	public static final String dc_NS = "http://purl.org/dc/elements/1.1/";
	public static final String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String xap_NS = "http://ns.adobe.com/xap/1.0/";
	public static final String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";

	/**
	 * ao is null when the instance is built from a bare File, and init checks for that before it
	 * reads album metadata or imports IPTC.
	 */
	private AlbumObject ao;
	private File file;
	/**
	 * Set by init and never null after init returns; every getter and setter reads or changes this
	 * object.
	 */
	private XMPMeta meta;
	private JpegXmpRewriter rewriter = new JpegXmpRewriter();
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public XmpManager(AlbumObject ao) throws XMPException, IOException {
		this.ao = ao;
		this.file = ao.getFile();
		init();
	}

	/**
	 * For a JPEG file outside the album tree; the XMP is read from the file itself.
	 */
	public XmpManager(File file) throws XMPException, IOException {
		this.file = file;
		init();
	}

	private void init() throws XMPException, IOException {
		try {
			// For file-based instances m is null, so the XMP directory path is skipped and
			// Sanselan reads the file directly.
			Metadata m = ao != null ? ao.getMetadata().getMetadata() : null;
			// First, try extracting meta information from Metadata object
			if (m != null && m.containsDirectory(XmpDirectory.class)) {
				XmpDirectory xmpDir = m.getDirectory(XmpDirectory.class);
				meta = xmpDir.getXMPMeta();
			}
			// True only when no XMP existed anywhere; importIPTCDefaults then copies IPTC values
			// without first checking for existing XMP values.
			boolean xmpIsEmpty = false;
			if (meta == null) {
				// Otherwise use Sanselan to retrieve the xmp
				String xml = Sanselan.getXmpXml(file);
				if (xml != null) {
					// xmp data exists
					meta = XMPMetaFactory.parseFromString(xml);
				} else {
					meta = XMPMetaFactory.create();
					xmpIsEmpty = true;
				}
			}
			// The IPTC import runs only for album objects that have parsed metadata, because
			// importIPTCDefaults casts ao to reach the engine's title source.
			if (m != null && m.containsDirectory(IptcDirectory.class) && ao != null) {
				importIPTCDefaults(m.getDirectory(IptcDirectory.class), xmpIsEmpty);
			}
		} catch (ImageReadException ex) {
			// Sanselan's read failure is wrapped so that callers only need to handle XMPException
			// and IOException.
			throw new IOException(ex);
		}
	}

	public XMPMeta getXMPMeta() {
		return meta;
	}

	public void save() throws IOException {
		save(true);
	}

	/**
	 * Rewrites the source file in place with the current XMP; listeners hear "xmp" afterwards.
	 * @param restoreLastModifiedDate keep the file's modification time
	 */
	public void save(boolean restoreLastModifiedDate) throws IOException {
		// The whole source file is read into memory and then overwritten in place, keeping its
		// modification time when asked.
		save(IO.readBytes(file), file, restoreLastModifiedDate);
		// The event fires whenever the private save returns, including after it fell back to
		// writing the unchanged bytes.
		changeSupport.firePropertyChange("xmp", null, meta);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * The XMP packet as XML text.
	 */
	public static String serialize(XMPMeta meta) throws XMPException {
		return XMPMetaFactory.serializeToString(meta, null);
	}

	/**
	 * A GPS position in the form the program passes around: "latitude,longitude" in decimal
	 * degrees, e.g. "59.33459,18.06324".
	 */
	public static String toGpsLocation(double latitude, double longitude) {
		return latitude + "," + longitude;
	}

	/**
	 * Writing to another destination never restores that file's modification time.
	 */
	public void save(byte[] jpegBytes, File dest) throws IOException {
		save(jpegBytes, dest, false);
	}
	
	private void save(byte[] jpegBytes, File dest, boolean restoreLastModifiedDate) throws IOException {
		String newXml;
		try {
			newXml = serialize(meta);
		} catch (XMPException ex) {
			throw new IOException(ex);
		}
		// Zero means "don't restore", so a destination whose lastModified is already 0, such as a
		// missing file, is also left alone.
		long lastModified = 0;
		if (restoreLastModifiedDate) {
			// Remember last modified date here, since we will overwrite it
			lastModified = dest.lastModified();
		}
		// The rewritten JPEG is built in memory first, so dest is written only once the rewrite
		// has fully succeeded.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream os = new BufferedOutputStream(baos);
		try {
			rewriter.updateXmpXml(jpegBytes, os, newXml);
			// Closing flushes the buffered stream into baos; without it, toByteArray could miss
			// the last buffered bytes.
			IO.close(os);
			IO.writeBytes(baos.toByteArray(), dest);
		} catch (Exception ex) {
			IO.close(os);
			try {
				IO.writeBytes(jpegBytes, dest);
			} catch (IOException ex2) {
				throw ex2;
			}
			System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata skipped. Error was:");
			ex.printStackTrace(System.err);
		} finally {
			// Runs after both the success path and the fallback path, so the restored time
			// overrides the time set by the write.
			if (lastModified != 0) {
				// restore the lastModified date
				dest.setLastModified(lastModified);
			}
		}
	}

	/**
	 * Unlike the file save, a rewrite failure is rethrown as IOException and no fallback bytes are
	 * written; os is not closed here.
	 */
	public void save(byte[] bytes, OutputStream os) throws IOException {
		String newXml;
		try {
			newXml = XMPMetaFactory.serializeToString(meta, null);
		} catch (XMPException ex) {
			throw new IOException(ex);
		}
		BufferedOutputStream bos = new BufferedOutputStream(os);
		try {
			rewriter.updateXmpXml(bytes, bos, newXml);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	private void removeXmp() throws IOException, ImageReadException,
			ImageWriteException {
		byte[] fileBytes = IO.readBytes(file);
		BufferedOutputStream os = new BufferedOutputStream(
			new FileOutputStream(file));
		rewriter.removeXmpXml(fileBytes, os);
		IO.close(os);
	}

	public String getDescription() {
		// Dublin core description
		try {
			// Reads the x-default entry of the dc:description language alternative; an
			// XMPException gives null, as if the value were absent.
			XMPProperty desc = meta.getLocalizedText(
				XmpManager.dc_NS, "dc:description", "",
				"x-default");
			return (desc != null) ? desc.getValue().toString() : null;
		} catch (XMPException ex) {
			return null;
		}
	}

	public void setDescription(String description) throws XMPException {
		meta.setLocalizedText(XmpManager.dc_NS, "dc:description", "",
			"x-default", description);
	}

	public Integer getRating() {
		try {
			// Returns null when Rating is absent; an XMPException, such as a non-integer value,
			// also gives null.
			return meta.getPropertyInteger(XmpManager.xap_NS,
				"Rating");
		} catch (XMPException ex) {
			return null;
		}
	}

	public void setRating(Integer rating) throws XMPException {
		meta.setPropertyInteger(XmpManager.xap_NS, "Rating",
			rating);
	}

	public String getTitle() {
		// Dublin core title
		try {
			XMPProperty title = meta.getLocalizedText(XmpManager.dc_NS,
				"dc:title", "", "x-default");
			return (title != null) ? title.getValue().toString() : null;
		} catch (XMPException ex) {
			return null;
		}
	}

	public void setTitle(String title) throws XMPException {
		meta.setLocalizedText(XmpManager.dc_NS, "dc:title", "",
			"x-default", title);
	}

	/**
	 * Only the first creator is returned; XMP array indexes start at 1.
	 */
	public String getCreator() throws XMPException {
		// Dublin core creator
		XMPProperty p = meta.getArrayItem(XmpManager.dc_NS,
			"dc:creator", 1);
		return (p != null) ? p.getValue().toString() : null;
	}

	public void setCreator(String creator) throws XMPException {
		try {
			// setArrayItem throws when dc:creator has no item 1, so the catch creates the creator
			// through an ordered-array append.
			meta.setArrayItem(XmpManager.dc_NS, "dc:creator", 1,
				creator);
		} catch (XMPException ex) {
			meta.appendArrayItem(XmpManager.dc_NS, "dc:creator",
				new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator,
				null);
		}
	}

	public String getRights() throws XMPException {
		// Dublin core rights
		XMPProperty p;
		p = meta.getLocalizedText(XmpManager.dc_NS, "dc:rights",
			"", "x-default");
		return (p != null) ? p.getValue().toString() : null;
	}

	public void setRights(String rights) throws XMPException {
		meta.setLocalizedText(XmpManager.dc_NS, "dc:rights", "",
			"x-default", rights);
	}

	public String getRightsURL() throws XMPException {
		return meta.getPropertyString(XmpManager.xapRights_NS,
			"WebStatement");
	}

	public void setRightsURL(String rightsURL) throws XMPException {
		meta.setProperty(XmpManager.xapRights_NS, "WebStatement",
			rightsURL);
	}

	/**
	 * Values are trimmed, blank ones are dropped and duplicates collapse; the loop stops at the
	 * first index with no item.
	 */
	public Set<String> getKeywordSet() throws XMPException {
		Set<String> keywords = new HashSet<String>();
		// Dublin core subject
		XMPProperty p;
		int i = 1;
		while ((p = meta.getArrayItem(XmpManager.dc_NS,
			"dc:subject", i)) != null) {
			String keyword = p.getValue().toString().trim();
			if (keyword.length() > 0) {
				keywords.add(keyword);
			}
			i++;
		}
		return keywords;
	}

	/**
	 * Returns null when dc:subject is absent, but an empty string when the array exists with no
	 * items. Items " sea" and "sun " give "sea, sun".
	 */
	public String getKeywords() throws XMPException {
		boolean subjectExists = meta.doesPropertyExist(
			XmpManager.dc_NS, "dc:subject");
		if (!subjectExists) {
			return null;
		}
		// Dublin core subject
		StringBuilder buf = new StringBuilder();
		XMPProperty p;
		int i = 1;
		while ((p = meta.getArrayItem(XmpManager.dc_NS,
			"dc:subject", i)) != null) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(p.getValue().toString().trim());
			i++;
		}
		return buf.toString();
	}

	public void setKeywords(String keywords) throws XMPException {
		// Splits on a comma, semicolon or tab, so "sea; sun,\tbeach" becomes "sea", " sun",
		// "beach" before trimming; empty pieces such as those from ",," are skipped below.
		String[] keyArray = keywords.split(",|;|\t");
		int count = meta.countArrayItems(XmpManager.dc_NS,
			"dc:subject");
		// Deletes from the last index down so that removing an item never shifts the indexes still
		// to be deleted.
		for (int i = count; i >= 1; i--)
			meta.deleteArrayItem(XmpManager.dc_NS,
				"dc:subject", i);
		// Subjects are appended as an unordered array, unlike the ordered array used for
		// dc:creator.
		PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
		for (String keyword : keyArray) {
			keyword = keyword.trim();
			if (keyword.length() > 0) {
				meta
					.appendArrayItem(XmpManager.dc_NS,
						"dc:subject", arrayOptions,
						keyword, null);
			}
		}
	}

	/**
	 * Label stores a Flag constant's name; a missing or unrecognised label maps to NoFlag.
	 */
	public Flag getFlag() throws XMPException {
		// The flag is stored as xmp:Label
		String s = meta.getPropertyString(XmpManager.xap_NS, "Label");
		if (s == null) {
			return Flag.NoFlag;
		} 
		try {
			return Flag.valueOf(s);
		} catch (IllegalArgumentException ex) {
			// Unknown flag
			if (Config.getConfig().isDebugMode())
				System.err.println("Unknown Flag (Label) for " + file + ": " + s);
			return Flag.NoFlag;
		}
	}


	public void setFlag(Flag flag) throws XMPException {
		// NoFlag is stored as an absent Label, which getFlag reads back as NoFlag.
		if (flag == Flag.NoFlag) {
			// Delete the property
			meta.deleteProperty(XmpManager.xap_NS, "Label");
		} else {
			meta.setProperty(XmpManager.xap_NS, "Label", flag
				.name());
		}
	}

	/**
	 * IPTC values only fill XMP fields that are empty, so existing XMP always wins; the creator
	 * falls back from By-line to the caption writer tag.
	 */
	private void importIPTCDefaults(IptcDirectory dir, boolean xmpIsEmpty) throws XMPException {
		/*
			XMP entry (in mileNix)            IPTC entry
			---------------------            ----------
			dc:creator                       2:80 By-line
			dc:creator                       2:122 Writer/Editor
			dc:title                         2:05 Object Name
			dc:title                         2:105 Headline
			dc:subject                       2:25 Keywords
			dc:rights                        2:116 Copyright Notice
		*/
		String s = dir.getString(IptcDirectory.TAG_BY_LINE);
		if (s == null){
			// Try writer/editor (2:122) as an alternative
			s = dir.getString(IptcDirectory.TAG_CAPTION_WRITER);
		}
		if (s != null && (xmpIsEmpty || getCreator() == null)) {
			setCreator(s);
		}
		s = null;
		// Check if we should import object name or headline
		switch (((AlbumObjectImpl)ao).factory.engine.getTitleSource()) {
		case IPTCObjectName:
			if (dir.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
				s = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
			}
			break;
		case IPTCHeadline: 
			if (dir.containsTag(IptcDirectory.TAG_HEADLINE)) {
				s = dir.getString(IptcDirectory.TAG_HEADLINE);
			}
			break;
		default:
			s = null;
		}
		if (s != null && (xmpIsEmpty || getTitle() == null)) {
			setTitle(s);
		}
		// The IPTC keyword string goes through setKeywords, which splits it and replaces any
		// current subjects.
		s = dir.getString(IptcDirectory.TAG_KEYWORDS);
		if (s != null && (xmpIsEmpty || getKeywords() == null)) {
			setKeywords(s);
		}
		s = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
		if (s != null && (xmpIsEmpty || getRights() == null)) {
			setRights(s);
		}
	}
}
