package se.dradedex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

/**
 * The manifest of a published album is encrypted with the manifest password.
 */
public class DesEncrypterTest {

	private final byte[] manifest = "1700000000\t1234\tslides/pic.jpg\n".getBytes(StandardCharsets.UTF_8);

	@Test
	public void manifestRoundTripAndWrongPassword() {
		byte[] encrypted = new DesEncrypter("secret").encrypt(manifest);
		assertArrayEquals(manifest, new DesEncrypter("secret").decrypt(encrypted));
		assertNull(new DesEncrypter("wrong").decrypt(encrypted));
	}

	@Test
	public void sameManifestEncryptsDifferentlyEachTime() {
		DesEncrypter encrypter = new DesEncrypter("secret");
		assertFalse(Arrays.equals(encrypter.encrypt(manifest), encrypter.encrypt(manifest)));
	}

	@Test
	public void manifestOfAnEarlierPublishIsStillDecrypted() {
		// The same manifest, as the earlier form (PBE with MD5 and DES) encrypted it
		byte[] earlier = HexFormat.of().parseHex("a7572c7cf1a02ce0586fdc61ec42c0367e75bb55aa02ff80bd414ce28360944e");
		assertArrayEquals(manifest, new DesEncrypter("secret").decrypt(earlier));
	}
}
