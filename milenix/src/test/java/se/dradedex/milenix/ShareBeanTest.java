/*
 * Starts the share server on a free port with two shares of the same temporary album folder, one
 * open and one behind a user name and password. The test reads pages and binary files through
 * plain HTTP requests and checks the Basic authentication answers. It then stops the server and
 * checks that it no longer accepts connections. The shares must be set before start, and stop runs
 * in a finally block.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;

/**
 * Album folders shared by the program's web server, with and without a password.
 */
public class ShareBeanTest {

	/**
	 * Only builds the connection: nothing is sent until getResponseCode or getInputStream is
	 * called. A null userAndPassword sends no Authorization header; otherwise the "user:password"
	 * text is Base64-encoded from UTF-8 bytes.
	 */
	private static HttpURLConnection open(String url, String userAndPassword) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (userAndPassword != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
		return c;
	}

	@Test
	public void servesSharedAlbumsWithPasswordUntilStopped() throws Exception {
		File album = Files.createTempDirectory("album").toFile();
		Files.write(new File(album, "index.html").toPath(), "<html>My album</html>".getBytes(StandardCharsets.UTF_8));
		new File(album, "slides").mkdir();
		// The bytes include values above 127, so the exact array comparison below fails if the
		// body is altered on its way, for example by being read as text.
		byte[] image = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		Files.write(new File(album, "slides/photo.jpg").toPath(), image);

		ShareBean bean = new ShareBean();
		bean.setPort(NetUtil.getFreeServerPort(18200));
		Share open = new Share(album.getAbsolutePath(), "/Holiday", true);
		// The same folder given with a trailing separator must serve just like the open share's
		// form without one.
		Share secret = new Share(album.getAbsolutePath() + File.separator, "/Private", true);
		secret.passwordProtect = true;
		secret.userName = "guest";
		secret.password = "letmein";
		List<Share> shares = new ArrayList<Share>();
		shares.add(open);
		shares.add(secret);
		bean.setShares(shares);
		bean.start();
		// getPort is read back rather than reusing the argument, so the URL matches the port the
		// bean actually holds.
		String base = "http://127.0.0.1:" + bean.getPort();
		try {
			HttpURLConnection c = open(base + "/Holiday/index.html", null);
			assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("My album"));
			c = open(base + "/Holiday/slides/photo.jpg", null);
			assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
			assertArrayEquals(image, c.getInputStream().readAllBytes());

			// Without credentials, and with the right user but the wrong password, the answer is
			// 401; only "guest:letmein" gets 200.
			assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, open(base + "/Private/index.html", null).getResponseCode());
			assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, open(base + "/Private/index.html", "guest:wrong").getResponseCode());
			assertEquals(HttpURLConnection.HTTP_OK, open(base + "/Private/index.html", "guest:letmein").getResponseCode());
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			bean.stop();
		}
		assertFalse(bean.isRunning());
		try {
			// getResponseCode makes the actual connection, so a stopped server shows up here as an
			// IOException.
			open(base + "/Holiday/index.html", null).getResponseCode();
			fail("still serving after stop");
		} catch (IOException expected) {
		}
	}
}
