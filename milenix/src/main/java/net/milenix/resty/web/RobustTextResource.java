package net.milenix.resty.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * A text resource implementation that does not throw exceptions on receiving error status codes
 * from the server, but instead captures the reponse status and content if available.
 */
public class RobustTextResource extends TextResource {

	public RobustTextResource() {
		super();
	}


	/**
	 * The standard Java implementation does not provide us with any way to get to an error output
	 * stream, so we have to retrieve it manually and branch when an error occurs.
	 */
	void fill(URLConnection anUrlConnection) throws IOException {
		urlConnection = anUrlConnection;

		try {
			// getInputStream throws on an error status such as 404, and the server's body is only
			// reachable through getErrorStream.
			inputStream = anUrlConnection.getInputStream();
		} catch (IOException ex) {
			// The cast assumes an HTTP connection; other URL schemes fail here with
			// ClassCastException.
			inputStream = ((HttpURLConnection) anUrlConnection).getErrorStream();
			if (inputStream == null) {
				throw ex; // Rethrow, we did all we could
			} else {
				// inputStream is already set to the error body, so the caller can read it from the
				// exception's resource.
				throw new RestyException(ex.getMessage(), ex, this);
			}
		}
	}

}
