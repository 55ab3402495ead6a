package se.dradedex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The manifest of a published album is encrypted with the manifest password.
 */
public class DesEncrypterTest {

	@Test
	public void manifestRoundTripAndWrongPassword() {
		byte[] manifest = "1700000000\t1234\tslides/pic.jpg\n".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = new DesEncrypter("secret").encrypt(manifest);
		assertArrayEquals(manifest, new DesEncrypter("secret").decrypt(encrypted));
		assertNull(new DesEncrypter("wrong").decrypt(encrypted));
	}
}
