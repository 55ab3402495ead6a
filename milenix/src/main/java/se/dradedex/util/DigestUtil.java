package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex strings.
 */
public class DigestUtil {

	private DigestUtil() {
	}

	/**
	 * The MD5 of the UTF-8 bytes of a string.
	 */
	public static String md5(String s) {
		MessageDigest md = newMD5();
		md.update(s.getBytes(StandardCharsets.UTF_8));
		return md5(md);
	}

	/**
	 * The MD5 of a file's content.
	 */
	public static String md5(File file) throws IOException {
		MessageDigest md = newMD5();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
		}
		return md5(md);
	}

	/**
	 * The hex string of the digest of what has been fed to md (which is then reset).
	 */
	public static String md5(MessageDigest md) {
		StringBuilder buf = new StringBuilder(32);
		for (byte b : md.digest())
			buf.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return buf.toString();
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex); // Every Java platform has MD5
		}
	}
}
