package se.dradedex.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks whether a document exists at a URL.
 */
public class URLChecker {

	private URLChecker() {
	}

	/**
	 * True if an HTTP server answers a HEAD request for the URL with status 200 (for other URLs:
	 * if the document can be opened).
	 *
	 * @throws IOException if the server can't be reached
	 */
	public static boolean exists(String url) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) conn;
			http.setRequestMethod("HEAD");
			try {
				return http.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				http.disconnect();
			}
		}
		try {
			conn.getInputStream().close();
			return true;
		} catch (java.io.FileNotFoundException ex) {
			return false;
		}
	}
}
