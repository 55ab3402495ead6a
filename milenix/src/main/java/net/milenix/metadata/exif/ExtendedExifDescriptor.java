package net.milenix.metadata.exif;

import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExtendedExifDescriptor extends ExifSubIFDDescriptor {

	public ExtendedExifDescriptor(Directory directory) {
		super((ExifSubIFDDirectory) directory);		
	}
	
	private static final int ENCODING_REGION_LENGTH = 8;
	
	@Override
	public String getUserCommentDescription() {
		// A missing tag gives null, while a tag that is present but empty gives "".
		if (!_directory.containsTag(ExifSubIFDDirectory.TAG_USER_COMMENT)) return null;
		byte[] commentBytes = _directory.getByteArray(ExifSubIFDDirectory.TAG_USER_COMMENT);
		if (commentBytes == null || commentBytes.length == 0) return "";
		
        // The comment may start with an 8 byte encoding declaration region, e.g.:
        // 0x41 0x53 0x43 0x49 0x49 0x0 0x0 0x0 = "ASCII\0\0\0"
        // 0x4A 0x49 0x53 0x0 0x0 0x0 0x0 0x0 = "JIS\0\0\0\0\0"
        // 0x55 0x4E 0x49 0x43 0x4F 0x44 0x45 0x0 = "UNICODE\0"
		Map<String, String> encmap = new HashMap<String, String>();
		encmap.put("ASCII", System.getProperty("file.encoding"));
		encmap.put("UNICODE", "UTF-16LE");
		encmap.put("JIS", "Shift-JIS");
		
		try {
			if (commentBytes.length >= ENCODING_REGION_LENGTH) {
				// The region is decoded with the platform default charset. Only its leading ASCII
				// keyword is compared, so that is enough.
				String encodingRegion = new String(commentBytes, 0, ENCODING_REGION_LENGTH);
				// No key is a prefix of another, so at most one matches and the HashMap iteration
				// order does not matter.
				for (String en : encmap.keySet()) {
					if (encodingRegion.startsWith(en)) {
						String destEncoding = encmap.get(en);
						if (destEncoding == null) destEncoding = System.getProperty("file.encoding");
						// Text may begin inside the 8-byte region, right after the keyword. The
						// first byte that is neither NUL nor space starts the text. For example,
						// "JIS" followed by text starts decoding at byte 3.
						for (int j = en.length(); j < ENCODING_REGION_LENGTH; j++) {
							byte value = commentBytes[j];
							if (value == 0 || value == ' ') continue;
							else return decodeString(commentBytes, j, commentBytes.length - j, destEncoding).trim();
						}
						// Encoding regions all white
						return decodeString(commentBytes, ENCODING_REGION_LENGTH, commentBytes.length - ENCODING_REGION_LENGTH, destEncoding).trim();
					}
				}
			}
			// Encoding region not found
			return new String(commentBytes, System.getProperty("file.encoding")).trim();
		} catch (UnsupportedEncodingException ex) {
			// An unknown charset name yields null, the same as a missing tag.
			return null;
		}
		
	}
	
	/**
	 * For any UTF-16 suggestion, the byte order is guessed from where the zero bytes fall.
	 */
	private static String decodeString(byte[] bytes, int offset, int length, String suggestedEncoding) throws UnsupportedEncodingException {
		if (suggestedEncoding.startsWith("UTF-16")) {
			// See if we have more zeros in the odd or even bytes. Only check until the end 
			int beCounter = 0, leCounter = 0;
			// Only whole pairs inside the range are counted, so a trailing odd byte is ignored.
			// "A" as 00 41 counts toward big-endian. A tie picks little-endian.
			for (int i = offset; i + 1 < (offset + length); i += 2) {
				if (bytes[i] == 0) beCounter++;
				if (bytes[i + 1] == 0) leCounter++;
			}
			suggestedEncoding = (beCounter > leCounter ? "UTF-16BE" : "UTF-16LE");
		}
		return new String(bytes, offset, length, suggestedEncoding);
	}

}
