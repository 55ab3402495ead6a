package se.dradedex.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of byte arrays, as used for the manifest of published albums: AES-GCM
 * with a key derived by PBKDF2 from the password and a random salt. The encrypted bytes start with
 * a mark, the salt and the IV. Bytes encrypted by the earlier form, PBE with MD5 and DES, are still
 * decrypted.
 */
public class DesEncrypter {
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final byte[] SALT = { (byte) 0x3e, (byte) 0x91, (byte) 0x5a, (byte) 0xc7,
			(byte) 0x08, (byte) 0xd4, (byte) 0x62, (byte) 0xb9 };
	private static final int ITERATION_COUNT = 23;

	private static final byte[] AES_MARK = { 'P', 'B', 'K', 'A' };
	private static final int AES_SALT_LENGTH = 16;
	private static final int AES_IV_LENGTH = 12;
	private static final int AES_HEADER_LENGTH = AES_MARK.length + AES_SALT_LENGTH + AES_IV_LENGTH;
	private static final int AES_ITERATION_COUNT = 600000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final char[] password;
	private final SecretKey key;
	private final AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);

	public DesEncrypter(String password) {
		this.password = (password != null ? password : "").toCharArray();
		try {
			key = SecretKeyFactory.getInstance(ALGORITHM)
					.generateSecret(new PBEKeySpec(this.password));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex); // The algorithm is part of every Java platform
		}
	}

	/**
	 * @return the encrypted bytes, or null if encryption fails
	 */
	public byte[] encrypt(byte[] bytes) {
		byte[] header = new byte[AES_HEADER_LENGTH];
		RANDOM.nextBytes(header);
		System.arraycopy(AES_MARK, 0, header, 0, AES_MARK.length);
		byte[] encrypted = runAES(Cipher.ENCRYPT_MODE, header, bytes);
		return encrypted != null ? ByteBuffer.allocate(header.length + encrypted.length).put(header).put(encrypted).array() : null;
	}

	/**
	 * @return the decrypted bytes, or null if they can't be decrypted with this password
	 */
	public byte[] decrypt(byte[] bytes) {
		if (bytes.length < AES_HEADER_LENGTH || !Arrays.equals(AES_MARK, Arrays.copyOf(bytes, AES_MARK.length))) {
			return run(Cipher.DECRYPT_MODE, bytes);
		}
		return runAES(Cipher.DECRYPT_MODE, bytes, Arrays.copyOfRange(bytes, AES_HEADER_LENGTH, bytes.length));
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

	/**
	 * @param header starts with the mark, the salt and the IV
	 */
	private byte[] runAES(int mode, byte[] header, byte[] bytes) {
		try {
			byte[] salt = Arrays.copyOfRange(header, AES_MARK.length, AES_MARK.length + AES_SALT_LENGTH);
			byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password, salt, AES_ITERATION_COUNT, 256)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"),
					new GCMParameterSpec(128, header, AES_MARK.length + AES_SALT_LENGTH, AES_IV_LENGTH));
			return cipher.doFinal(bytes);
		} catch (GeneralSecurityException ex) {
			return null;
		}
	}
}
