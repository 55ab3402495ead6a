package se.dradedex.util;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption (PBE with MD5 and DES) of byte arrays, as used for the manifest of
 * published albums.
 */
public class DesEncrypter {
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final byte[] SALT = { (byte) 0x3e, (byte) 0x91, (byte) 0x5a, (byte) 0xc7,
			(byte) 0x08, (byte) 0xd4, (byte) 0x62, (byte) 0xb9 };
	private static final int ITERATION_COUNT = 23;

	private final SecretKey key;
	private final AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);

	public DesEncrypter(String password) {
		try {
			key = SecretKeyFactory.getInstance(ALGORITHM)
					.generateSecret(new PBEKeySpec((password != null ? password : "").toCharArray()));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex); // The algorithm is part of every Java platform
		}
	}

	/**
	 * @return the encrypted bytes, or null if encryption fails
	 */
	public byte[] encrypt(byte[] bytes) {
		return run(Cipher.ENCRYPT_MODE, bytes);
	}

	/**
	 * @return the decrypted bytes, or null if they can't be decrypted with this password
	 */
	public byte[] decrypt(byte[] bytes) {
		return run(Cipher.DECRYPT_MODE, bytes);
	}

	private byte[] run(int mode, byte[] bytes) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, key, paramSpec);
			return cipher.doFinal(bytes);
		} catch (GeneralSecurityException ex) {
			return null;
		}
	}
}
